/*
 * Resolves a city name into a GeoLocation with coordinates, trying in turn
 * Util.getCityCoordFromCache, then Util.getCityCoordinates for names without a comma, then the
 * gisgraphy geocoding service. Input of the form "name,country" skips the Util.getCityCoordinates
 * lookup and sends the part before the comma as the address and the part after it as the country.
 * Coordinates from the service are passed to Util.addCityCoordInCache. A null name, zero results,
 * or any exception yields null.
 */
package com.app.fastmeteo.grabbers;

import android.content.Context;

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

public class LocationGrabber {

	// Return location from city name given.
	public static GeoLocation getLocationFromCity(Context context, String city) {
		GeoLocation location = null;
		
		if (city != null) {
			location = Util.getCityCoordFromCache(context, city);
			
			if (location == null) {
				// Decompresses the gzip or deflate answer that the Accept-Encoding header below asks
				// for.
				DefaultHttpClient client = new ContentEncodingHttpClient();
				try {	
					
					List<NameValuePair> qparams = new ArrayList<NameValuePair>();
					// split does not trim, so "Lyon, FR" gives cityName "Lyon" and country " FR"
					// with a leading space; parts after a second comma are ignored.
					String[] split = city.split(",");
					String cityName = city;
					String country = null;
					if (split.length > 1) {
						cityName = split[0];
						country = split[1];
					} else {
						// Only reached for names with no comma; the returned string must hold
						// latitude then longitude, separated by a comma, or parsing throws into
						// the catch.
						String coord = Util.getCityCoordinates(city);
						
						if (coord != null) {
							split = coord.split(",");
							
							location = new GeoLocation(city, Double.parseDouble(split[0]), Double.parseDouble(split[1]));		
							// Returning inside the try still runs the finally block, so the client
							// is shut down; this result is not passed to the cache.
							return location;
						}
					}
					
					qparams.add(new BasicNameValuePair("address", cityName));
					
					// An empty country, as from "Lyon,,FR", is left out of the query.
					if (country != null && !"".equals(country)) {
						qparams.add(new BasicNameValuePair("country", country));
					}
					qparams.add(new BasicNameValuePair("format", "json"));
					
					URI uri = URIUtils.createURI("http", "services.gisgraphy.com", -1, "geocoding/geocode", URLEncodedUtils.format(qparams, "UTF-8"), null);
					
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
					String response = client.execute(getMethod, responseHandler);
					
					JSONObject json = new JSONObject(response);
					
					int numFound = json.getInt("numFound");

					// Unlike CityGrabber, zero results have no fallback here and location stays
					// null.
					if (numFound > 0) {
						JSONArray array = json.getJSONArray("result");
						if (array.length() > 0) {
							JSONObject obj = array.getJSONObject(0);
							if (obj != null) {
								String lat = obj.getString("lat");
								String lng = obj.getString("lng");
								
								// The GeoLocation keeps the full input string as its name, so
								// "Lyon,FR" stays "Lyon,FR" rather than "Lyon". Double.valueOf
								// throws on a non-numeric lat or lng, which the catch turns into a
								// null result.
								location = new GeoLocation(city, Double.valueOf(lat), Double.valueOf(lng));
								Util.addCityCoordInCache(context, location);
							}
						}
					}
				} catch (Exception e) {
				
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}
		return location;
	}

}
