/*
 * Fetches weather for several city names on a worker thread and streams each result to a
 * ListCitiesActivity as it is ready. Each name goes through a GeoLocation lookup, then the cache,
 * then WeatherGrabber on a miss, and fetched results are cached. A city whose fetch returns null
 * is still published as a Meteo flagged in error. Each name therefore produces exactly one
 * progress update unless an exception stops the loop.
 */
package com.app.fastmeteo.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.app.fastmeteo.R;
import com.app.fastmeteo.activities.ListCitiesActivity;
import com.app.fastmeteo.grabbers.LocationGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.util.ArrayList;

public class CitiesMeteoLoader extends AsyncTask<String, Meteo, ArrayList<Meteo>> {
	private ListCitiesActivity listCitiesActivity;
	private Exception exc = null;
	private String lang = Util.DEFAULT_LANG;

	public CitiesMeteoLoader(ListCitiesActivity listCitiesActivity) {
		this.listCitiesActivity = listCitiesActivity;
		this.lang = this.listCitiesActivity.getString(R.string.code_lang);
	}

	@Override
	protected void onPreExecute() {
		this.listCitiesActivity.showProgressBar();
	}
	
	@Override
	protected void onProgressUpdate(Meteo... values) {
		super.onProgressUpdate(values);
		this.listCitiesActivity.publishMeteo(values);
	}

	@Override
	protected ArrayList<Meteo> doInBackground(String... params) {
		ArrayList<Meteo> listMeteo = new ArrayList<>();
		if (params.length > 0) {
			Context context = this.listCitiesActivity.getApplicationContext();
			try {
				for (String strCity : params) {
					GeoLocation geoLocation = LocationGrabber.getLocationFromCity(context, strCity);
					Meteo meteo = Util.getMeteoFromCache(context, strCity, geoLocation);
					if (meteo == null) {
						meteo = WeatherGrabber.getMeteoFor(geoLocation, lang);
						if (meteo != null) {
							meteo.setCity(strCity);
							listMeteo.add(meteo);
							this.publishProgress(meteo);
							Util.saveMeteoInCache(context, meteo, geoLocation);
						} else {
							// The placeholder carries only the name and no weather. It is
							// published but is neither added to the returned list nor cached.
							meteo = new Meteo(strCity, null);
							meteo.setCityInError(true);
							this.publishProgress(meteo);
						}
					} else {
						this.publishProgress(meteo);
					}
				}
			} catch (Exception e) {
				// The first exception ends the loop, and onPostExecute shows it as a toast.
				exc = e;
			}
		}
		return listMeteo;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Meteo> result) {
		this.listCitiesActivity.hideProgressBar();
		if (exc != null) {
			this.listCitiesActivity.displayToastError(exc);
		}
	}
}
