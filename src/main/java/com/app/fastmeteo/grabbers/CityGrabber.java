/*
 * Turns a device Location into a named GeoLocation by reverse geocoding its coordinates through
 * the gisgraphy web service and taking the city of the first JSON result. A found city is passed
 * to Util.addCityCoordInCache and Util.saveLastKnownCity. When the service reports no match, or no
 * location is given, Util.getLastKnownCity supplies the answer. In the no-location case, a stored
 * city without coordinates is resolved by name through LocationGrabber.getLocationFromCity.
 */
package com.app.fastmeteo.grabbers;

import android.content.Context;
import android.location.Location;

import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CityGrabber {

	// Return city from location given.
	public static GeoLocation getCityFromLocation(Context context, Location location) {
		GeoLocation city = null;
		
		if (location != null) {
			
			// Decompresses the gzip or deflate answer that the Accept-Encoding header below asks for.
			DefaultHttpClient client = new ContentEncodingHttpClient();
			// Any exception in the request or parsing lands in the empty catch, so the method
			// returns whatever city held then, which is null unless the GeoLocation was already
			// built.
			try {

				List<NameValuePair> qparams = new ArrayList<NameValuePair>();
				qparams.add(new BasicNameValuePair("lat", location.getLatitude()+""));
				qparams.add(new BasicNameValuePair("lng", location.getLongitude()+""));
				qparams.add(new BasicNameValuePair("format", "json"));
				// Port -1 selects the scheme default; for latitude 48.85 and longitude 2.35 the
				// query becomes lat=48.85&lng=2.35&format=json.
				URI uri = URIUtils.createURI("http", "services.gisgraphy.com", -1, "reversegeocoding/search", URLEncodedUtils.format(qparams, "UTF-8"), null);
				
				HttpGet getMethod = new HttpGet(uri);
				// User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36
				getMethod.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
				// Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8
				getMethod.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				// Accept-Encoding: gzip, deflate, sdch
				getMethod.addHeader("Accept-Encoding", "gzip, deflate, sdch");
				// Accept-Language: fr-FR,fr;q=0.8,en-US;q=0.6,en;q=0.4
				getMethod.addHeader("Accept-Language", "fr-FR,fr;q=0.8,en-US;q=0.6,en;q=0.4");
				// Cache-Control: max-age=0
				getMethod.addHeader("Cache-Control", "max-age=0");
				// Proxy-Connection: keep-alive
				getMethod.addHeader("Proxy-Connection", "keep-alive");
				// Upgrade-Insecure-Requests: 1
				getMethod.addHeader("Upgrade-Insecure-Requests", "1");
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 and above, which ends in the catch with city still null.
				String response = client.execute(getMethod, responseHandler);
				
				JSONObject json = new JSONObject(response);
				
				int numFound = json.getInt("numFound");

				// A count of zero falls back to the last known city, but a positive count with an
				// empty result array leaves city null.
				if (numFound > 0) {
					JSONArray array = json.getJSONArray("result");
					if (array.length() > 0) {
						JSONObject obj = array.getJSONObject(0);
						
						if (obj != null) {
							String retCity = obj.getString("city");
							// Country code is required in the result, though not used.
							obj.getString("countryCode");
							
							// The name comes from the service, but the coordinates are the
							// device's own, not the result's.
							city = new GeoLocation(retCity, location.getLatitude(), location.getLongitude());
							
							Util.addCityCoordInCache(context, city);
							Util.saveLastKnownCity(context, city);
						}
					}
				} else {
					city = Util.getLastKnownCity(context);
				}
				
			} catch (Exception e) {
			
			} finally {
				// Runs on every path, including after an exception, so each call opens and
				// releases its own client.
				client.getConnectionManager().shutdown();
			}
		} else {
			city = Util.getLastKnownCity(context);
			
			// The stored city has a name but no coordinates, so they are looked up by name, which
			// can return null.
			if (!city.isLatAndLongPresent()) {
				city = LocationGrabber.getLocationFromCity(context, city.getLocationName());
			}
		}
		return city;
	}
}
