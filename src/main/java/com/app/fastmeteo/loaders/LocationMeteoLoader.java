/*
 * Fetches weather for several city names on a worker thread and publishes each result to a
 * MapWorldView as it arrives. Each name is resolved to a GeoLocation and checked in the cache. On
 * a miss WeatherGrabber is queried and the result is cached. The view's progress bar brackets the
 * run.
 */
package com.app.fastmeteo.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.app.fastmeteo.R;
import com.app.fastmeteo.grabbers.LocationGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;
import com.app.fastmeteo.views.MapWorldView;

import java.util.ArrayList;

public class LocationMeteoLoader extends AsyncTask<String, Meteo, ArrayList<Meteo>> {
	private MapWorldView mapWorldView;
	private Exception exc = null;
	private String lang = Util.DEFAULT_LANG;

	public LocationMeteoLoader(Context context, MapWorldView mapWorldView) {
		this.mapWorldView = mapWorldView;
		this.lang = context.getString(R.string.code_lang);
	}

	@Override
	protected void onPreExecute() {
		this.mapWorldView.showProgressBar();
	}

	@Override
	protected void onProgressUpdate(Meteo... values) {
		super.onProgressUpdate(values);
		this.mapWorldView.publishMeteo(values);
	}

	@Override
	protected ArrayList<Meteo> doInBackground(String... params) {
		// The returned list holds fetched results only; cached hits are published but not added.
		ArrayList<Meteo> listMeteo = new ArrayList<Meteo>();
		if (params.length > 0) {
			Context context = this.mapWorldView.getContext();
			try {
				for (String strCity : params) {
					GeoLocation geoLocation = LocationGrabber.getLocationFromCity(context, strCity);
					Meteo meteo = Util.getMeteoFromCache(context, strCity, geoLocation);
					if (meteo == null) {
						meteo = WeatherGrabber.getMeteoFor(geoLocation, this.lang);
						// A fetched result is kept only when both it and the resolved location
						// exist. Otherwise the city is skipped with no update, and nothing is
						// cached.
						if (meteo != null && geoLocation != null) {
							meteo.setCity(strCity);
							listMeteo.add(meteo);
							this.publishProgress(meteo);
							Util.saveMeteoInCache(context, meteo, geoLocation);
						}
					} else {
						this.publishProgress(meteo);
					}
				}
			} catch (Exception e) {
				exc = e;
			}
		}
		return listMeteo;
	}

	@Override
	protected void onPostExecute(ArrayList<Meteo> result) {
		this.mapWorldView.hideProgressBar();
		if (exc != null) {
			this.mapWorldView.displayToastError(exc);
		}
	}
}
