package com.app.fastmeteo.loaders;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.app.fastmeteo.R;
import com.app.fastmeteo.grabbers.CityGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;
import com.app.fastmeteo.widget.FastMeteoWidgetBig;
import com.app.fastmeteo.widget.FastMeteoWidgetSmall;

import java.util.Date;

/**
 * Widget loader. mode 1 updates the small widget and mode 2 the big one; any other value fetches
 * the weather but updates nothing.
 */
public class CurrentCityLoader extends AsyncTask<Location, Void, Meteo> {
	private Context context;
	private String lang = Util.DEFAULT_LANG;
	private int mode;
	private RemoteViews remoteViews;

	public CurrentCityLoader(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		this.lang = this.context.getString(R.string.code_lang);
	}

	/**
	 * Must be called before the task finishes; onPostExecute fills remoteViews through the widget
	 * and hands them to the widget host.
	 */
	public void setRemoteViews(RemoteViews remoteViews) {
		this.remoteViews = remoteViews;
	}

	@Override
	protected Meteo doInBackground(Location... params) {
		Meteo meteo = null;
		GeoLocation geoLocation = null;
		// params[0] is read without a length check, so execute needs at least one argument. A null
		// Location falls back to the last known city, whose coordinates CityGrabber looks up when
		// it has none.
		Location location = params[0];
		geoLocation = CityGrabber.getCityFromLocation(this.context, location);
		
		// With no city resolved, null is passed to the widget update. Nothing here catches
		// exceptions.
		if (geoLocation != null) {
			meteo = Util.getMeteoFromCache(this.context, geoLocation.getLocationName(), geoLocation);
			if (meteo == null) {
				meteo = WeatherGrabber.getMeteoFor(geoLocation, this.lang);
				Util.saveMeteoInCache(this.context, meteo, geoLocation);
			}
		}
		return meteo;
	}

	@Override
	protected void onPostExecute(Meteo result) {
		// mode 1: small widget, mode 2: big widget
		if (mode == 1) {
			FastMeteoWidgetSmall.updateWidget(this.context, remoteViews, result, new Date());
			AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, FastMeteoWidgetSmall.class), remoteViews);
		} else if (mode == 2) {
			FastMeteoWidgetBig.updateWidget(this.context, remoteViews, result, new Date());
			AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, FastMeteoWidgetBig.class), remoteViews);
		}
	}
}
