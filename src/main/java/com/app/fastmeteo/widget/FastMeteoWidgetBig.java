/*
 * Keeps the large home-screen weather widget up to date for the device's last known position.
 * Enabling it schedules a repeating alarm whose broadcast, like the system's update calls, starts
 * UpdateService; the service builds RemoteViews with the preference background, attaches a tap
 * that opens MeteoActivity and pushes them to every instance of this provider. The views are
 * filled from the static cached Meteo while it is fresh; otherwise loadCurrentMeteo starts a
 * CurrentCityLoader with them. The static LOADING flag, set there and cleared by updateWidget,
 * keeps a second load from starting while one is pending.
 */
package com.app.fastmeteo.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.app.fastmeteo.R;
import com.app.fastmeteo.activities.MeteoActivity;
import com.app.fastmeteo.loaders.CurrentCityLoader;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.ForecastConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FastMeteoWidgetBig extends AppWidgetProvider {

	/**
	 * True from the start of a load until the next updateWidget call; while it is true,
	 * loadCurrentMeteo does nothing.
	 */
	public static boolean LOADING = false;

	public static final String BIG_WIDGET_UPDATE = "com.app.fastmeteo.widget.FastMeteoWidgetBig.BIG_WIDGET_UPDATE";

	/**
	 * Process-wide cache of the last shown meteo and when it was fetched; it is empty again in a
	 * new process, which forces a reload.
	 */
	private static Date lastUpdate;

	private static Meteo lastMeteo;

	/**
	 * Staleness threshold passed with lastUpdate to Util.isLastUpdateOufOfDate.
	 */
	private static final int OUT_OF_DATE = 30;

	public FastMeteoWidgetBig() {
		super();
	}

	/**
	 * Cancelling works because createUpdateIntent returns a PendingIntent matching the scheduled
	 * one, with the same action and request code 0.
	 */
	@Override
	public void onDisabled(Context ctxt) {
		super.onDisabled(ctxt);

		AlarmManager alarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(createUpdateIntent(ctxt));
	}

	/**
	 * The alarm first fires one second from now and then every 1000 ms of wall-clock time; RTC
	 * alarms do not wake a sleeping device. Each firing starts the service, which reloads only
	 * when the cache is missing or stale.
	 */
	@Override
	public void onEnabled(Context ctxt) {
		super.onEnabled(ctxt);
		// We need to set the repeating alarm here
		AlarmManager alarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 1);
		alarms.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000, createUpdateIntent(ctxt));
	}

	/**
	 * super dispatches the standard widget broadcasts to onUpdate and the other callbacks; only
	 * this class's own action is handled here.
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		super.onReceive(ctxt, intent);
		if (BIG_WIDGET_UPDATE.equals(intent.getAction())) {
			ctxt.startService(new Intent(ctxt, UpdateService.class));
		}
	}

	/**
	 * The ids are ignored because the service updates all instances through the provider's
	 * ComponentName.
	 */
	@Override
	public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ctxt.startService(new Intent(ctxt, UpdateService.class));
	}

	public static class UpdateService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return(null);
		}

		/**
		 * Runs on the main thread through the old onStart callback; the click PendingIntent uses
		 * FLAG_UPDATE_CURRENT, so repeated builds reuse one intent.
		 */
		@Override
		public void onStart(Intent intent, int startId) {
			RemoteViews updateViews = buildUpdate(this);
			Intent toMeteoActivity = new Intent(this, MeteoActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, toMeteoActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.fastmeteoWidget, pendingIntent);

			ComponentName thisWidget = new ComponentName(this, FastMeteoWidgetBig.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
			// The update is pushed; a loader it started goes on and hands its views on by itself.
			stopSelf(startId);
		}

		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(
					context.getPackageName(), R.layout.fastmeteo_widget_big);

			// A 2x2 bitmap filled with the background colour, alpha added by
			// Util.getColorWithAlpha, is set on the bgcolor image instead of a plain colour.
			String backgroundColor = Util.getColorWithAlpha(Util.getColorsFromPreferences(context).get("backgroundColor"));
			
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = Bitmap.createBitmap(2, 2, conf);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.parseColor(backgroundColor));
			updateViews.setImageViewBitmap(R.id.bgcolor, bitmap);

			// A reload happens when nothing is cached, the cached meteo has no current conditions,
			// or lastUpdate is out of date; 2 is passed as widgetType, where the small widget
			// passes 1. Otherwise the cache fills the views with a null date, which leaves
			// lastUpdate unchanged.
			Meteo meteo = lastMeteo;
			if(meteo == null || meteo.getCurrentConditions() == null
					|| Util.isLastUpdateOufOfDate(lastUpdate, OUT_OF_DATE)) {
				loadCurrentMeteo(context, updateViews, 2);
			} else {
				updateWidget(context, updateViews, meteo, null);
			}
			return updateViews;
		}
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, which
	 * lets onDisabled cancel the alarm set in onEnabled.
	 */
	private PendingIntent createUpdateIntent(Context context) {
		Intent intent = new Intent(BIG_WIDGET_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	public static void updateWidget(Context context, RemoteViews updateViews, Meteo meteo, Date last) {
		// LOADING is cleared on every call, the cached path included, so a later build can start a
		// new load.
		LOADING = false;

		HashMap<String, String> mapColors = Util.getColorsFromPreferences(context);
		int mainColor = Color.parseColor(mapColors.get("textColor")); 

		// A null date keeps the old timestamp; with a null meteo the cache is also left alone and
		// the widget shows the unavailable text.
		if(last != null) {
			lastUpdate = last;
		}

		if(meteo != null) {
			lastMeteo = meteo;

			String city = meteo.getCity();
			updateViews.setTextViewText(R.id.city, city);
			updateViews.setTextColor(R.id.city, mainColor);
			// Names over ten characters get a size from Util.getTextSize starting at 21; shorter
			// ones use 23.
			float textSize = 23;
			if(city != null && city.length() > 10) {
				textSize = Util.getTextSize(city, 21f);
			}
			updateViews.setFloat(R.id.city, "setTextSize", textSize);

			CurrentConditions currentConditions = meteo.getCurrentConditions();
			if(currentConditions != null) {
				updateViews.setTextViewText(R.id.condition,
						currentConditions.getCondition());
				updateViews.setTextColor(R.id.condition,
						Color.parseColor(mapColors.get("secondTextColor")));

				updateViews.setTextViewText(R.id.temp,
						currentConditions.getTemperatureInPreferredUnit(context));
				updateViews.setTextColor(R.id.temp, mainColor);

				Integer drawable = UtilIcons.icon(currentConditions.getIcon());
				if(drawable != null) {
					Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawable);
					updateViews.setImageViewBitmap(R.id.img, bmp);
				}
			}

			if(meteo.getForecastConditionses() != null) {
				// Forecast i fills the i-th image and day slot and the interleaved temperature
				// pair 2i and 2i+1; for example i=2 writes highTemp3 and lowTemp3.
				int[] imgsArray = new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4};
				int[] daysArray = new int[]{R.id.day1, R.id.day2, R.id.day3, R.id.day4};
				int[] tempsArray = new int[]{R.id.highTemp1, R.id.lowTemp1, R.id.highTemp2, R.id.lowTemp2,
						R.id.highTemp3, R.id.lowTemp3, R.id.highTemp4, R.id.lowTemp4};

				ForecastConditions forecastConditions;
				List<ForecastConditions> cdts = meteo.getForecastConditionses();
				for(int i = 0; i < cdts.size(); i ++) {
					forecastConditions = cdts.get(i);
					Integer drawable = UtilIcons.icon(forecastConditions.getIcon());
					if(drawable != null) {
						Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawable);
						updateViews.setImageViewBitmap(imgsArray[i], bmp);
					}
					updateViews.setTextViewText(daysArray[i], forecastConditions.getDayOfWeek());
					updateViews.setTextViewText(tempsArray[i * 2], forecastConditions.getHighTemperatureInPreferredUnit(context));
					updateViews.setTextViewText(tempsArray[(i * 2) + 1], forecastConditions.getLowTemperatureInPreferredUnit(context));
				}
			}

			updateViews.setTextColor(R.id.date, mainColor);
			updateViews.setTextViewText(R.id.date, Util.capitalize(Util.getCurrentDate()) + " ");
		} else {
			updateViews.setFloat(R.id.city, "setTextSize", 18);
			updateViews.setTextColor(R.id.city, mainColor);			
			updateViews.setTextViewText(R.id.city, context.getString(R.string.meteo_na));
		}
	}

	/**
	 * Load current meteo (GPS based)
	 */
	@SuppressLint("NewApi")
	public static void loadCurrentMeteo(Context context, RemoteViews updateViews, int widgetType) {
		// Skips entirely while a load is pending. The location comes from the best fine-accuracy
		// provider and is null when no provider is returned or it has no last fix; the loader
		// receives it either way. LOADING is set before execution, and from Honeycomb the loader
		// runs on the thread pool executor.
		if(!FastMeteoWidgetBig.LOADING) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String bestProvider = Util.getBestProviderForLocation(locationManager, criteria, true);
			Location location = null;
			if(bestProvider != null) {
				location = locationManager.getLastKnownLocation(bestProvider);
			}
			FastMeteoWidgetBig.LOADING = true;
			CurrentCityLoader ccl = new CurrentCityLoader(context, widgetType);
			ccl.setRemoteViews(updateViews);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ccl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
			} else {
				ccl.execute(location);
			}
		}
	}

}
