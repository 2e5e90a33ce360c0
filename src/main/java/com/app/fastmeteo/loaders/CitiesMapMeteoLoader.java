/*
 * Fetches weather for several city names on a worker thread and pushes each result to a
 * MapCountryView as soon as it is ready. Every name is resolved to a GeoLocation and checked in
 * the cache. WeatherGrabber is called only on a miss, and fresh results are cached. The view's
 * progress bar spans the whole run.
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
import com.app.fastmeteo.views.MapCountryView;

import java.util.ArrayList;

public class CitiesMapMeteoLoader extends AsyncTask<String, Meteo, ArrayList<Meteo>> {
	private MapCountryView mapCountryView;
	private Exception exc = null;
	private String lang = Util.DEFAULT_LANG;

	public CitiesMapMeteoLoader(Context context, MapCountryView mapCountryView) {
		this.mapCountryView = mapCountryView;
		this.lang = context.getString(R.string.code_lang);
	}

	@Override
	protected void onPreExecute() {
		this.mapCountryView.showProgressBar();
	}
	
	@Override
	protected void onProgressUpdate(Meteo... values) {
		super.onProgressUpdate(values);
		this.mapCountryView.publishMeteo(values);
	}

	@Override
	protected ArrayList<Meteo> doInBackground(String... params) {
		ArrayList<Meteo> listMeteo = new ArrayList<>();
		if (params.length > 0) {
			Context context = this.mapCountryView.getContext();
			try {
				for (String strCity : params) {
					GeoLocation geoLocation = LocationGrabber.getLocationFromCity(context, strCity);
					Meteo meteo = Util.getMeteoFromCache(context, strCity, geoLocation);
					if (meteo == null) {
						meteo = WeatherGrabber.getMeteoFor(geoLocation, lang);
						if (meteo != null) {
							meteo.setCity(strCity);
							// Only fetched entries join the returned list, while cached hits are
							// only published. For example, Paris cached and Lyon fetched gives two
							// updates but a list holding Lyon alone.
							listMeteo.add(meteo);
							this.publishProgress(meteo);
							Util.saveMeteoInCache(context, meteo, geoLocation);
						}
					} else {
						this.publishProgress(meteo);
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop and skips the remaining cities; onPostExecute then
				// shows it as a toast.
				exc = e;
			}
		}
		return listMeteo;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Meteo> result) {
		this.mapCountryView.hideProgressBar();
		if (exc != null) {
			this.mapCountryView.displayToastError(exc);
		}
	}
}
