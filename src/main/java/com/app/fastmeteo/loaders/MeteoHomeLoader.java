/*
 * Turns a device Location into a city and its weather on a worker thread, then hands the result to
 * MeteoActivity. CityGrabber resolves the GeoLocation, and the cache is tried first under that
 * city's name. On a miss WeatherGrabber is asked by name and the result is cached. The activity
 * displays the result, or a toast if an exception was caught.
 */
package com.app.fastmeteo.loaders;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.app.fastmeteo.R;
import com.app.fastmeteo.activities.MeteoActivity;
import com.app.fastmeteo.grabbers.CityGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

public class MeteoHomeLoader extends AsyncTask<Location, Void, Meteo> {
	private MeteoActivity meteoActivity;
	private Exception exc;
	private String lang = Util.DEFAULT_LANG;

	public MeteoHomeLoader(MeteoActivity meteoActivity) {
		this.meteoActivity = meteoActivity;
		this.lang = this.meteoActivity.getString(R.string.code_lang);
	}

	@Override
	protected void onPreExecute() {
		this.meteoActivity.showProgressBar();
	}

	@Override
	protected Meteo doInBackground(Location... params) {
		Meteo meteo = null;
		if (params.length > 0) {
			Context context = this.meteoActivity.getApplicationContext();
			try {
				Location location = params[0];
				GeoLocation geoLocation = CityGrabber.getCityFromLocation(context, location);
				// When no city is resolved, meteo stays null, and that null is what the activity
				// is asked to display.
				if (geoLocation != null) {
					meteo = Util.getMeteoFromCache(context, geoLocation.getLocationName(), geoLocation);
					if (meteo == null) {
						meteo = WeatherGrabber.getMeteoFor(geoLocation.getLocationName(), lang);
						if (meteo != null) {
							meteo.setGeoLocation(geoLocation);
						}
						Util.saveMeteoInCache(context, meteo, geoLocation);
					}
				}
			} catch (Exception e) {
				exc = e;
			}
		}
		return meteo;
	}
	
	@Override
	protected void onPostExecute(Meteo result) {
		this.meteoActivity.hideProgressBar();
		if (exc == null) {
			this.meteoActivity.displayMeteo(result);
		} else {
			this.meteoActivity.displayToastError(exc);
		}
	}
}
