/*
 * Drives the small home-screen weather widget, showing the city, condition, temperature and icon
 * for the last known location. onEnabled schedules a repeating alarm whose broadcast starts
 * UpdateService, as do the system's update calls; the service builds RemoteViews, fills them from
 * a static cached Meteo while it is fresh or hands them to a CurrentCityLoader, and pushes them to
 * all instances. Its LOADING flag and cache are separate from those of the large widget, so both
 * can load at the same time.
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
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FastMeteoWidgetSmall extends AppWidgetProvider {

	/**
	 * Set when loadCurrentMeteo starts a loader and cleared by updateWidget; while set, no further
	 * load begins.
	 */
	public static boolean LOADING = false;

	public static final String SMALL_WIDGET_UPDATE = "com.app.fastmeteo.widget.FastMeteoWidgetSmall.SMALL_WIDGET_UPDATE";

	/**
	 * Static cache kept for the life of the process; buildUpdate checks lastUpdate against the
	 * threshold of 30 through Util.isLastUpdateOufOfDate.
	 */
	private static Date lastUpdate;

	private static Meteo lastMeteo;

	private static final int OUT_OF_DATE = 30;

	public FastMeteoWidgetSmall() {
		super();
	}

	/**
	 * Cancels the alarm by building a PendingIntent equal to the scheduled one.
	 */
	@Override
	public void onDisabled(Context ctxt) {
		super.onDisabled(ctxt);

		AlarmManager alarms = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(createUpdateIntent(ctxt));
	}

	/**
	 * First firing one second ahead, then every 1000 ms of wall-clock time; RTC does not wake the
	 * device, so firings during sleep wait until it wakes.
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
	 * Only the small widget's own action starts the service here; other broadcasts reach onUpdate
	 * through super.
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		super.onReceive(ctxt, intent);
		if (SMALL_WIDGET_UPDATE.equals(intent.getAction())) {
			ctxt.startService(new Intent(ctxt, UpdateService.class));
		}
	}

	/**
	 * Ignores the ids; the service targets the provider's ComponentName, covering every placed
	 * instance.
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
		 * The views are pushed as soon as buildUpdate returns, even when a load has only just been
		 * started on them.
		 */
		@Override
		public void onStart(Intent intent, int startId) {
			RemoteViews updateViews = buildUpdate(this);
			Intent toMeteoActivity = new Intent(this, MeteoActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, toMeteoActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.fastmeteoWidget, pendingIntent);

			ComponentName thisWidget = new ComponentName(this, FastMeteoWidgetSmall.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
			// The update is pushed; a loader it started goes on and hands its views on by itself.
			stopSelf(startId);
		}

		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(
					context.getPackageName(), R.layout.fastmeteo_widget_small);
			
			// The background is a 2x2 bitmap in the preference colour with alpha from
			// Util.getColorWithAlpha.
			String backgroundColor = Util.getColorWithAlpha(Util.getColorsFromPreferences(context).get("backgroundColor"));
			
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = Bitmap.createBitmap(2, 2, conf);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.parseColor(backgroundColor));
			updateViews.setImageViewBitmap(R.id.bgcolor, bitmap);

			// Reloads, with widgetType 1, when there is no cached meteo, no current conditions, or
			// lastUpdate is out of date; otherwise the cache is shown again without touching the
			// timestamp.
			Meteo meteo = lastMeteo;
			if(meteo == null || meteo.getCurrentConditions() == null
					|| Util.isLastUpdateOufOfDate(lastUpdate, OUT_OF_DATE)) {
				loadCurrentMeteo(context, updateViews, 1);
			} else {
				updateWidget(context, updateViews, meteo, null);
			}

			return updateViews;
		}
	}

	/**
	 * The same action and request code 0 on every call give a matching PendingIntent, which cancel
	 * relies on.
	 */
	private PendingIntent createUpdateIntent(Context ctxt) {
		Intent i = new Intent(SMALL_WIDGET_UPDATE);
		PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		return(pi);
	}

	public static void updateWidget(Context context, RemoteViews updateViews, Meteo meteo, Date last) {

		// Cleared on every call so the next build may load again.
		FastMeteoWidgetSmall.LOADING = false;

		HashMap<String, String> mapColors = Util.getColorsFromPreferences(context);
		int mainColor = Color.parseColor(mapColors.get("textColor")); 

		// The argument's value is not stored: any non-null date records the current time instead,
		// so the cache's age counts from this call.
		if(last != null) {
			FastMeteoWidgetSmall.lastUpdate = new Date();
		}

		if(meteo != null) {
			FastMeteoWidgetSmall.lastMeteo = meteo;

			String city = meteo.getCity();
			updateViews.setTextViewText(R.id.city, city);
			updateViews.setTextColor(R.id.city, mainColor);
			// Default size 23; names longer than ten characters are sized by Util.getTextSize from
			// 21.
			float textSize = 23;
			if(city != null && city.length() > 10) {
				textSize = Util.getTextSize(city, 21f);
			}
			updateViews.setFloat(R.id.city, "setTextSize", textSize);

			CurrentConditions currentConditions = meteo.getCurrentConditions();
			if(currentConditions != null) {
				updateViews.setTextViewText(R.id.condition,
						currentConditions.getCondition());
				updateViews.setTextColor(R.id.condition, Color.parseColor(mapColors.get("secondTextColor")));

				updateViews.setTextViewText(R.id.temp, currentConditions.getTemperatureInPreferredUnit(context));
				updateViews.setTextColor(R.id.temp, mainColor);

				Integer drawable = UtilIcons.icon(currentConditions.getIcon());
				if(drawable != null) {
					Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawable);
					updateViews.setImageViewBitmap(R.id.img, bmp);
				}
			}
		} else {
			// With no meteo the unavailable text is shown at size 14 and the cache keeps its
			// previous content.
			updateViews.setFloat(R.id.city, "setTextSize", 14);
			updateViews.setTextColor(R.id.city, mainColor);
			updateViews.setTextViewText(R.id.city, context.getString(R.string.meteo_na));
		}
	}

	/**
	 * Load current meteo (GPS based)
	 */
	@SuppressLint("NewApi")
	public static void loadCurrentMeteo(Context context, RemoteViews updateView, int widgetType) {
		// Does nothing while LOADING is set. The last known fix from the best fine-accuracy
		// provider may be null and is passed to the loader regardless; from Honeycomb the task
		// runs on the thread pool executor rather than the serial one.
		if(!FastMeteoWidgetSmall.LOADING) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_FINE);
			String bestProvider = Util.getBestProviderForLocation(locationManager, c, true);
			Location location = null;
			if(bestProvider != null) {
				location = locationManager.getLastKnownLocation(bestProvider);
			}
			FastMeteoWidgetSmall.LOADING = true;
			CurrentCityLoader ccl = new CurrentCityLoader(context, widgetType);
			ccl.setRemoteViews(updateView);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ccl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
			} else {
				ccl.execute(location);
			}
		}
	}
}
