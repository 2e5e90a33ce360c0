/*
 * Loads weather for one GeoLocation on a worker thread and hands it to MeteoActivity. Coordinates
 * are looked up from the location name when absent. The cache is then checked with
 * Util.FORCE_REFRESH_CACHE passed along, and WeatherGrabber is called only when the cache yields
 * nothing. On success the activity displays the result; on any exception it shows a toast instead.
 */
package com.app.fastmeteo.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.app.fastmeteo.R;
import com.app.fastmeteo.activities.MeteoActivity;
import com.app.fastmeteo.grabbers.LocationGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

public class CityMeteoLoader extends AsyncTask<GeoLocation, Void, Meteo> {
	private MeteoActivity meteoActivity;
	private Exception exc = null;
	private String lang = Util.DEFAULT_LANG;

	public CityMeteoLoader(MeteoActivity meteoActivity) {
		this.meteoActivity = meteoActivity;
		this.lang = this.meteoActivity.getString(R.string.code_lang);
	}

	@Override
	protected void onPreExecute() {
		this.meteoActivity.showProgressBar();
	}

	@Override
	protected Meteo doInBackground(GeoLocation... params) {
		Meteo meteo = null;
		if (params.length > 0) {
			Context context = this.meteoActivity.getApplicationContext();
			try {
				// The name is read from the argument before geoLocation may be replaced, so the
				// cache lookup uses the caller's name even after coordinates are looked up.
				String strCity = params[0].getLocationName();
				GeoLocation geoLocation = params[0];
				
				if (!geoLocation.isLatAndLongPresent()) {
					geoLocation = LocationGrabber.getLocationFromCity(context, strCity);
				}

				meteo = Util.getMeteoFromCache(context, strCity, geoLocation, Util.FORCE_REFRESH_CACHE);
				if (meteo == null) {
					meteo = WeatherGrabber.getMeteoFor(geoLocation, lang);
					if (meteo != null) {
						meteo.setGeoLocation(geoLocation);
					}
					Util.saveMeteoInCache(context, meteo, geoLocation);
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
