/*
 * Draws a background map stretched to the view, with each city's weather on it. loadMeteoForCities
 * clears the shown meteos and starts a CitiesMapMeteoLoader that is given this view, and
 * publishMeteo adds meteos and redraws. Each city's position is recomputed on every draw from the
 * span of all shown meteos, so adding a city can move all the others. The show methods choose what
 * the line under each name holds, and a touch finds the label under the finger with the same
 * rectangle math the drawing uses. The activity must be set before loading or drawing progress,
 * since both go through it.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.fastmeteo.activities.MapCountryActivity;
import com.app.fastmeteo.loaders.CitiesMapMeteoLoader;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;

import java.util.ArrayList;

/**
 * Draws a country or continent map with its cities, each as a red dot with its name and, as
 * chosen, its weather icon, wind or temperature. The map spans the cities' coordinates, with a
 * margin. Touching a label shows that city's meteo in the activity.
 */
public class MapCountryView extends View {
	/**
	 * These are the values of mode: a weather icon, a wind text or a temperature text under each
	 * name.
	 */
	private static final int SHOW_METEO = 0;
	private static final int SHOW_WIND = 1;
	private static final int SHOW_TEMP = 2;
	/** Part of the coordinates' span left free on each side of the map. */
	private static final double MARGIN = 0.15;

	private ArrayList<Meteo> meteosToDisplay = new ArrayList<Meteo>();
	private MapCountryActivity mapCountryActivity;
	private Drawable countryDrawable;
	private String[] cities;
	private int mode = SHOW_METEO;
	private Paint cityPaint;
	private Paint infoPaint;
	private Paint dotPaint;
	/**
	 * Taken from the measure specs and used by all the placement math; both stay 0 until the view
	 * is measured.
	 */
	private int height;
	private int width;

	public MapCountryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configurePainters();
	}

	public void setMapCountryActivity(MapCountryActivity mapCountryActivity) {
		this.mapCountryActivity = mapCountryActivity;
	}

	public void setCountryDrawable(int drawableId) {
		this.countryDrawable = getResources().getDrawable(drawableId);
		invalidate();
	}

	public void setCities(String[] cities) {
		this.cities = cities;
	}

	/**
	 * Clears the meteos shown and loads those of the cities again.
	 */
	@SuppressLint("NewApi")
	public void loadMeteoForCities() {
		// With no cities, neither the list nor the shown meteos change.
		if (cities != null && cities.length > 0) {
			this.meteosToDisplay.clear();
			CitiesMapMeteoLoader loader = new CitiesMapMeteoLoader(mapCountryActivity.getApplicationContext(), this);
			// From Honeycomb on, execute runs tasks one after another on a shared serial executor.
			// The thread pool lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cities);
			} else {
				loader.execute(cities);
			}
		}
	}

	public void publishMeteo(Meteo... meteos) {
		for (Meteo meteo : meteos) {
			// Meteo does not override equals, so this skips only the very same object, not another
			// meteo for the same city.
			if (!meteosToDisplay.contains(meteo)) {
				meteosToDisplay.add(meteo);
			}
		}
		invalidate();
	}

	public void showMeteo() {
		mode = SHOW_METEO;
		invalidate();
	}

	public void showWind() {
		mode = SHOW_WIND;
		invalidate();
	}

	public void showTemp() {
		mode = SHOW_TEMP;
		invalidate();
	}

	public void showProgressBar() {
		mapCountryActivity.getProgressBar().setVisibility(VISIBLE);
	}

	public void hideProgressBar() {
		mapCountryActivity.getProgressBar().setVisibility(GONE);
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
		cityPaint.setTextSize(Util.dpiToPixels(this.getContext(), 12));
		cityPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		infoPaint = new Paint();
		infoPaint.setAntiAlias(true);
		infoPaint.setColor(Color.BLACK);
		infoPaint.setTextSize(Util.dpiToPixels(this.getContext(), 11));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the sizes offered by the parent whatever the measure mode, so the view fills all
		// the space it is given.
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * The point of the map where the meteo's coordinates fall: the cities' span of latitudes and
	 * longitudes, widened by the margin, fills the view.
	 */
	private int[] getMapCoords(Meteo meteo) {
		// The bounds start from the opposite extremes so that the first meteo sets each of them.
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (Meteo each : meteosToDisplay) {
			minLat = Math.min(minLat, each.getLatitude());
			maxLat = Math.max(maxLat, each.getLatitude());
			minLng = Math.min(minLng, each.getLongitude());
			maxLng = Math.max(maxLng, each.getLongitude());
		}
		// A floor of one degree avoids dividing by zero when all cities share a latitude or a
		// longitude, as a single city does.
		double latSpan = Math.max(maxLat - minLat, 1);
		double lngSpan = Math.max(maxLng - minLng, 1);
		// For example, cities at longitudes 0 and 10 give a span of 10 and a margin of 1.5.
		// Longitude 0 then maps to 1.5 / 13 ≈ 0.115 of the width, which is 115 px on a 1000 px
		// view.
		double x = (meteo.getLongitude() - minLng + lngSpan * MARGIN) / (lngSpan * (1 + 2 * MARGIN));
		// Latitude is measured down from maxLat, because screen y grows downward.
		double y = (maxLat - meteo.getLatitude() + latSpan * MARGIN) / (latSpan * (1 + 2 * MARGIN));
		return new int[] {(int) (x * width), (int) (y * height)};
	}

	/**
	 * The label's rectangle: the dot, the name and the line below it. A label that would pass the
	 * right edge goes to the left of the dot.
	 */
	private RectF getLabelRect(int[] coords, String city) {
		float labelWidth = cityPaint.measureText(city) + 20;
		// The label is the name plus 20 px. It starts 5 px left of the dot, or ends at the dot
		// when it would otherwise pass the right edge.
		float left = coords[0] + labelWidth > width ? coords[0] - labelWidth : coords[0] - 5;
		// Runs from 15 px above the dot down past the info line, so both the name and its icon or
		// text can be touched.
		return new RectF(left, coords[1] - 15, left + labelWidth, coords[1] + 10 + Util.dpiToPixels(getContext(), 16));
	}

	/**
	 * Only the part of the name before the first comma is shown.
	 */
	private String getCityName(Meteo meteo) {
		// For example, "Lyon,fr" shows as "Lyon". A null city throws.
		return meteo.getCity().split(",")[0];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (countryDrawable != null) {
			// The bounds are set on every draw so the map follows size changes.
			countryDrawable.setBounds(0, 0, width, height);
			countryDrawable.draw(canvas);
		}
		int iconSize = (int) Util.dpiToPixels(getContext(), 16);
		for (Meteo meteo : meteosToDisplay) {
			int[] coords = getMapCoords(meteo);
			// A 10 px dot centred on the city.
			canvas.drawOval(new RectF(coords[0] - 5, coords[1] - 5, coords[0] + 5, coords[1] + 5), dotPaint);

			String city = getCityName(meteo);
			RectF label = getLabelRect(coords, city);
			// The text starts 10 px into the label, matching the rectangle used for touches.
			float x = label.left + 10;
			canvas.drawText(city, x, coords[1], cityPaint);

			CurrentConditions conditions = meteo.getCurrentConditions();
			if (conditions != null) {
				// The info line starts 8 px below the name's baseline. Texts are drawn half an
				// icon lower so they line up with where an icon would sit.
				float y = coords[1] + 8;
				if (mode == SHOW_WIND) {
					canvas.drawText(conditions.constructWindCondition(), x, y + iconSize / 2, infoPaint);
				} else if (mode == SHOW_TEMP) {
					canvas.drawText(conditions.getTemperatureInPreferredUnit(getContext()), x, y + iconSize / 2, infoPaint);
				} else {
					Integer drawable = UtilIcons.icon(conditions.getIcon());
					if (drawable != null) {
						// The icon is decoded and scaled again on every draw.
						Bitmap imgWeather = BitmapFactory.decodeResource(getResources(), drawable);
						canvas.drawBitmap(Bitmap.createScaledBitmap(imgWeather, iconSize, iconSize, true), x, y, null);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (Meteo meteo : meteosToDisplay) {
				// The first label in list order that contains the point wins, so when labels
				// overlap, the earlier meteo is shown.
				if (getLabelRect(getMapCoords(meteo), getCityName(meteo)).contains(event.getX(), event.getY())) {
					mapCountryActivity.displayMeteo(meteo);
					break;
				}
			}
		}
		// Returning true keeps the rest of the gesture coming to this view; actions other than a
		// press are consumed without effect.
		return true;
	}
}
