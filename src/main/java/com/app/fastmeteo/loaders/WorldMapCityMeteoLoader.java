/*
 * Fetches weather for several city names on a worker thread and streams each result to a
 * MapWorldActivity as it arrives. Names are resolved to GeoLocations and checked in the cache,
 * then fetched with WeatherGrabber on a miss. Fetched results are not written back to the cache
 * here. A caught exception is shown as a toast.
 */
package com.app.fastmeteo.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.app.fastmeteo.R;
import com.app.fastmeteo.activities.MapWorldActivity;
import com.app.fastmeteo.grabbers.LocationGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.util.ArrayList;

public class WorldMapCityMeteoLoader extends AsyncTask<String, Meteo, ArrayList<Meteo>> {
	private MapWorldActivity mapWorldActivity;
	private Exception exc = null;
	private String lang = Util.DEFAULT_LANG;

	public WorldMapCityMeteoLoader(MapWorldActivity mapWorldActivity) {
		this.mapWorldActivity = mapWorldActivity;
		this.lang = this.mapWorldActivity.getString(R.string.code_lang);
	}

	@Override
	protected void onPreExecute() {
		this.mapWorldActivity.showProgressBar();
	}

	@Override
	protected void onProgressUpdate(Meteo... values) {
		super.onProgressUpdate(values);
		this.mapWorldActivity.publishMeteo(values);
	}

	@Override
	protected ArrayList<Meteo> doInBackground(String... params) {
		ArrayList<Meteo> listMeteo = new ArrayList<Meteo>();
		if (params.length > 0) {
			// The application context, not the activity, is passed to the grabbers and the cache.
			Context context = this.mapWorldActivity.getApplicationContext();
			try {
				for (String strCity : params) {
					GeoLocation geoLocation = LocationGrabber.getLocationFromCity(context, strCity);
					Meteo meteo = Util.getMeteoFromCache(context, strCity, geoLocation);
					if (meteo == null) {
						meteo = WeatherGrabber.getMeteoFor(geoLocation, this.lang);
						// A miss with no weather or no resolved location is skipped without any
						// update. An exception instead ends the loop for all remaining names.
						if (meteo != null && geoLocation != null) {
							meteo.setCity(strCity);
							listMeteo.add(meteo);
							this.publishProgress(meteo);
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
		this.mapWorldActivity.hideProgressBar();
		if (exc != null) {
			this.mapWorldActivity.displayToastError(exc);
		}
	}
}
