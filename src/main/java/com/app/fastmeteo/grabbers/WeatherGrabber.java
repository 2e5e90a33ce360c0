/*
 * Fetches current weather and a short daily forecast from OpenWeatherMap, either by city name or
 * by coordinates. Each getMeteoFor builds a request URL, has JsonParser fetch the JSON, converts
 * it with Conversor into a Weather and then a Meteo, and fills its forecast through a second
 * request for the same place. The forecast is built by grouping the returned entries by calendar
 * day into at most four ForecastConditions, each holding the day's lowest and highest temperature
 * plus the midday description, day names and icon.
 */
package com.app.fastmeteo.grabbers;

import android.net.Uri;

import com.app.fastmeteo.grabbers.parsers.Conversor;
import com.app.fastmeteo.grabbers.parsers.JsonParser;
import com.app.fastmeteo.model.ForecastConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.model.Weather;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WeatherGrabber {
	
	// OpenWeatherMap.org Weather URLs
	private static final String WEATHER_URL = "http://api.openweathermap.org/data/2.5/weather?";
	private static final String FORECAST_URL = "http://api.openweathermap.org/data/2.5/forecast?";
	private static final String WEATHER_FIND_URL = "http://api.openweathermap.org/data/2.5/find?cnt=1&";

	// Return Meteo for city given.
	public static Meteo getMeteoFor(String city, String lang) {
		Meteo meteo = null;
		
		// Uri.encode escapes the city, so "Saint Malo" is sent as Saint%20Malo.
		String url = WEATHER_URL + "q=" + Uri.encode(city) + "&lang=" + lang + "&mode=json&APPID=" + OpenWeather.appId();
		
		JsonParser jsonParser = new JsonParser(url);
		JSONObject json = jsonParser.getJSONFromUrl();
		Weather weather = Conversor.jsonToWeather(json);
		
		// A null Weather from Conversor makes the method return null without requesting the
		// forecast.
		if (weather != null) {
			meteo = weather.toMeteo();
			
			List<ForecastConditions> cond = loadForecastConditions(city, lang);
			meteo.setForecastConditions(cond);
		}
		
		return meteo;
	}
	
	// Return Meteo for city given as location.
	public static Meteo getMeteoFor(GeoLocation location, String lang) {
		Meteo meteo = null;
		
		String url = WEATHER_URL + "lat=" + location.getLatitude() +
									"&lon=" + location.getLongitude() +
									"&lang=" + lang +
									"&mode=json" +
									"&APPID=" + OpenWeather.appId();
		
		JsonParser jsonParser = new JsonParser(url);
		JSONObject json = jsonParser.getJSONFromUrl();
		Weather weather = Conversor.jsonToWeather(json);
		
		if (weather != null) {
			meteo = weather.toMeteo();
			// Only this overload stores the requested coordinates on the Meteo.
			meteo.setGeoLocation(location);
			
			List<ForecastConditions> cond = loadForecastConditions(location, lang);
			meteo.setForecastConditions(cond);
		}
		
		return meteo;
	}
	
	// Return forecast conditions for a city given.
	public static List<ForecastConditions> loadForecastConditions(String city, String lang) {
		String url = FORECAST_URL + "q=" + Uri.encode(city) + "&lang=" + lang + "&mode=json&APPID=" + OpenWeather.appId();
		
		return loadForecast(url);
	}
	
	// Return forecast conditions for a location given.
	public static List<ForecastConditions> loadForecastConditions(GeoLocation location, String lang) {
		String url = FORECAST_URL + "lat=" + location.getLatitude() +
									"&lon=" + location.getLongitude() + 
									"&lang=" + lang +   
									"&mode=json" + 
									"&APPID=" + OpenWeather.appId();
		
		return loadForecast(url);
	}
	
	/**
	 * Walks the entries in order, collecting consecutive entries of the same day into one group;
	 * it always returns a list, empty when the response has no entries.
	 */
	private static List<ForecastConditions> loadForecast(String url) {
		List<ForecastConditions> conditions = new ArrayList<ForecastConditions>();
		JsonParser jsonParser = new JsonParser(url);
		JSONObject json = jsonParser.getJSONFromUrl();
		Weather[] weathers = Conversor.jsonToForecast(json);
		
		if (weathers != null && weathers.length > 0) {
			int nbForecast = 0;
			Date currentDate = null;
			
			Date date;
			Calendar cal = Calendar.getInstance();
			
			double tempMin = Double.MAX_VALUE;
			// Both start values are replaced by the first entry's temperatures, because
			// currentDate is null on the first pass.
			double tempMax = Double.MIN_VALUE;
			
			ForecastConditions cond = null;
			
			// Group the forecast entries per day, keeping at most 4 days.
			for (int i=0;nbForecast<4&&i<weathers.length;i++) {
				Weather weather = weathers[i];
				
				Conversor.dateToString(weather.getData_receiving());
				String dateTxt = weather.getData_receiving_txt();
				
				// The timestamp is multiplied into milliseconds in long arithmetic, so
				// 1,400,000,000 seconds becomes 1,400,000,000,000 ms.
				long dt1 = weather.getData_receiving() * 1000L;
				cal.setTimeInMillis(dt1);
				date = cal.getTime();
				
				// A new group starts whenever the formatted text of this entry's date differs from
				// the previous entry's.
				if (currentDate == null || !Util.CURRENT_DATE_FORMATTER.format(date).equals(Util.CURRENT_DATE_FORMATTER.format(currentDate))) {
					
					// A finished day is added only if a midday entry gave it day names; other days
					// are dropped and do not count toward four. The last group in the response is
					// never closed here, so it is not added.
					if (currentDate != null && cond.getDayOfWeek() != null && cond.getDayOfWeekLong() != null) {
						// The int cast truncates toward zero, so 12.7 becomes 12 and -3.6 becomes
						// -3.
						cond.setLowTemperature(((int)Conversor.kelvinToCelsius(tempMin))+"°");
						cond.setHighTemperature(((int)Conversor.kelvinToCelsius(tempMax))+"°");
						conditions.add(cond);
						
						nbForecast++;
					}
					
					cond = new ForecastConditions();
					tempMin = weather.getTemp_min();
					tempMax = weather.getTemp_max();
				} else {
					tempMin = weather.getTemp_min() < tempMin ? weather.getTemp_min() : tempMin;
					tempMax = weather.getTemp_max() > tempMax ? weather.getTemp_max() : tempMax;
				}
				
				currentDate = date;
				
				// An entry whose text contains 12:00 or 13:00 sets the day's details; if a day has
				// both, the later entry overwrites them.
				if (dateTxt.contains("12:00") || dateTxt.contains("13:00")) {
					cond.setCondition(Util.capitalize(weather.getWeather_description()) + " ");
					
					cond.setDayOfWeek(Util.capitalize(Util.DAY_SHORT_FORMATTER.format(date)));
					
					cond.setDayOfWeekLong(Util.capitalize(Util.DAY_LONG_FORMATTER.format(date)));
					
					cond.setIcon(weather.getWeather_icon());
					
				}
			}
			
		}
		
		return conditions;
	}
}
