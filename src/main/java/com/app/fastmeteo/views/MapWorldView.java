/*
 * Draws weather markers for a list of cities over a world map and turns taps on them into calls to
 * the owning activity. loadMeteos clears the markers and starts a LocationMeteoLoader bound to
 * this view; publishMeteo takes Meteo results, stores each with a hit rectangle and triggers a
 * redraw. onDraw projects each meteo's latitude and longitude to view pixels with
 * Util.getMapCoordsFromGps, using the size recorded in onMeasure, and onTouchEvent finds the
 * tapped meteo with the same projection. setMapWorldActivity must be called before loading,
 * showing the progress bar or touching, since those use the activity.
 */
package com.app.fastmeteo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.fastmeteo.activities.MapWorldActivity;
import com.app.fastmeteo.loaders.LocationMeteoLoader;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapWorldView extends View {

	/**
	 * Keys are the rectangles computed when each meteo was published; touch lookups compute the
	 * rectangle again, so only the values matter after insertion.
	 */
	private HashMap<RectF, Meteo> meteosToDisplay = new HashMap<RectF, Meteo>();
	private MapWorldActivity mapWorldActivity;
	private Paint cityPaint;
	private Paint tempPaint;
	private Paint dotPaint;
	/**
	 * Size in pixels stored by onMeasure; both stay zero until the first measure pass, so anything
	 * projected before it is projected with a width and height of zero.
	 */
	private int height;
	private int width;

	public MapWorldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configurePainters();
	}

	public void setMapWorldActivity(MapWorldActivity mapWorldActivity) {
		this.mapWorldActivity = mapWorldActivity;
	}

	@SuppressLint("NewApi")
	public void loadMeteos(ArrayList<String> cities) {
		if (cities != null && cities.size() > 0) {
			this.meteosToDisplay.clear();
			LocationMeteoLoader lml = new LocationMeteoLoader(mapWorldActivity.getApplicationContext(), this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				lml.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cities.toArray(new String[0]));
			} else {
				lml.execute(cities.toArray(new String[0]));
			}
		}
	}

	/**
	 * A meteo equal to one already shown is skipped, since containsValue compares with equals;
	 * each check scans all values.
	 */
	public void publishMeteo(Meteo...meteos) {
		for(Meteo meteo : meteos) {
			if(!meteosToDisplay.containsValue(meteo)) {
				RectF rectForMeteo = calculateRectFForMeteo(meteo);
				meteosToDisplay.put(rectForMeteo, meteo);
			}
		}
		invalidate();
	}

	/**
	 * Example: a dot at x=100 with text 50 px wide gives a rectangle spanning 96..170 horizontally
	 * and y-8..y+27 vertically. It uses the width and height from onMeasure, so a touch computes it
	 * again: a meteo published before the first measure is found too.
	 */
	private RectF calculateRectFForMeteo(Meteo meteo) {
		int[] coords = Util.getMapCoordsFromGps(this.width, this.height, meteo.getLatitude(), meteo.getLongitude());
		int x = coords[0];
		int y = coords[1];

		String city = meteo.getCity();
		if (city.contains(",")) {
			city = city.split(",")[0];
		}

		float c1 = cityPaint.measureText(city);
		// A label that would run past the right edge is moved to the left of the dot. Example:
		// width 480, x=450, text 40 px gives limit 500, so x becomes 404 and the rectangle spans
		// 400..464.
		float limit = x + 10 + cityPaint.measureText(city);
		if(limit >  width) {
			x = (int)(x - (6f + c1));
		}

		return new RectF(x - 4, y - 8, x + c1 + 20, y + 27);
	}

	/**
	 * Both progress bar methods dereference mapWorldActivity and throw if it was never set.
	 */
	public void showProgressBar() {
		mapWorldActivity.getProgressBar().setVisibility(VISIBLE);
	}

	public void hideProgressBar() {
		mapWorldActivity.getProgressBar().setVisibility(GONE);
	}

	public void displayToastError(Exception e) {
	}

	private void configurePainters() {
		dotPaint = new Paint();
		dotPaint.setColor(Color.RED);
		dotPaint.setStyle(Style.FILL_AND_STROKE);

		cityPaint = new Paint();
		cityPaint.setAntiAlias(true);
		cityPaint.setColor(Color.BLACK);
		cityPaint.setStyle(Style.STROKE);
		cityPaint.setTextSize(Util.dpiToPixels(this.getContext(), 10));
		cityPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		tempPaint = new Paint();
		tempPaint.setAntiAlias(true);
		tempPaint.setColor(Color.BLACK);
		tempPaint.setStyle(Style.STROKE);
		tempPaint.setTextSize(Util.dpiToPixels(this.getContext(), 9));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the sizes from the specs whatever their mode, so the view claims all the space it
		// is offered.
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each marker is a red dot of radius 5 at the projected point, with the city name up to
		// any comma drawn 10 px to its right.
		for (Meteo meteo : meteosToDisplay.values()) {
			int[] coords = Util.getMapCoordsFromGps(this.width, this.height,
					meteo.getLatitude(), meteo.getLongitude());
			int x = coords[0];
			int y = coords[1];

			canvas.drawOval(new RectF(x - 5, y - 5, x + 5, y + 5), dotPaint);

			String city = meteo.getCity();
			if (city.contains(",")) {
				city = city.split(",")[0];
			}

			float c1 = cityPaint.measureText(city);
			float limit = x + 10 + cityPaint.measureText(city);
			// Example: width 480, x=450, text 40 px: limit 500 exceeds 480, so x becomes 392 and
			// the name is drawn from 402 to 442, ending left of the dot.
			if(limit >  width) {
				x = (int)(x - (18f + c1));
			}

			canvas.drawText(city, x + 10, y + 5, cityPaint);

			CurrentConditions conditions = meteo.getCurrentConditions();
			// Without current conditions only the dot and name are drawn. The icon, scaled to 12
			// dp square, sits at (x+11, y+10); the temperature starts 5 px past the icon's right
			// edge, with its baseline 9 dp below the icon's top.
			if(conditions != null) {
				canvas.drawText(conditions.getTemperatureInPreferredUnit(mapWorldActivity),
						x + 11 + (int) Util.dpiToPixels(getContext(), 12) + 5, y + 10 + (int) Util.dpiToPixels(getContext(), 9), tempPaint);

				Integer drawable = UtilIcons.icon(conditions.getIcon());

				// The bitmap is decoded and scaled again for every marker on every draw.
				Bitmap imgWeather = BitmapFactory.decodeResource(getResources(), drawable);
				imgWeather = Bitmap.createScaledBitmap(imgWeather,
						(int)Util.dpiToPixels(getContext(), 12),
						(int)Util.dpiToPixels(getContext(), 12), true);

				canvas.drawBitmap(imgWeather, x + 11, y + 10, null);

			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first touch of a gesture selects a meteo; returning true in every case keeps
		// the rest of the gesture delivered to this view.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			Meteo meteo = getMeteoForCoord(event.getX(), event.getY());
			if (meteo != null) {
				mapWorldActivity.displayMeteo(meteo);
			}
		}
		return true;
	}

	private Meteo getMeteoForCoord(float x, float y) {
		// Negative coordinates return null. The first rectangle containing the point wins, in the
		// HashMap's unspecified iteration order, so overlapping labels may resolve to either
		// meteo.
		Meteo meteo = null;
		if(x >= 0 && y >= 0) {
			Iterator<Map.Entry<RectF, Meteo>> it = meteosToDisplay.entrySet().iterator();
			Map.Entry<RectF, Meteo> rectMeteo;
			while(it.hasNext()) {
				rectMeteo = it.next();
				RectF rect = calculateRectFForMeteo(rectMeteo.getValue());
				if(rect != null && rect.contains(x, y)){
					meteo = rectMeteo.getValue();
					break;
				}
			}
		}
		return meteo;
	}

}
