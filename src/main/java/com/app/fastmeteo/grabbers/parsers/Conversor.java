/*
 * Turns the JSON of OpenWeatherMap answers into Weather entries. jsonToWeather reads a current
 * weather answer with its city, coordinates and sun hours, and jsonToForecast reads each item of a
 * forecast list. Both share jsonToEntry for the time, temperatures, humidity, wind and
 * description. When a required field is missing, the whole answer becomes null rather than a
 * partial entry.
 */
package com.app.fastmeteo.grabbers.parsers;

import com.app.fastmeteo.model.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns OpenWeatherMap 2.5 answers into Weather entries.
 */
public class Conversor {
	/**
	 * The kelvin value of 0 °C, so kelvinToCelsius turns 285.15 K into 12.
	 */
	private static final double ABSOLUTE_ZERO = 273.15;

	/**
	 * Reads a current weather answer. Gives null when it holds no weather, as the answer for an
	 * unknown city ({"cod":"404",...}) does.
	 */
	public static Weather jsonToWeather(JSONObject json) {
		if (json == null || !json.has("main") || !json.has("weather")) {
			return null;
		}
		try {
			Weather weather = jsonToEntry(json);
			JSONObject coord = json.getJSONObject("coord");
			// A missing coord, lat, lon or name throws here, and the catch turns the whole answer
			// into null. A missing id falls back to 0.
			weather.setCity(json.optLong("id"), json.getString("name"), coord.getDouble("lat"), coord.getDouble("lon"));
			JSONObject sys = json.optJSONObject("sys");
			if (sys != null) {
				// Without a sys part, sunrise and sunset stay 0, which toMeteo treats as having no
				// sun hours.
				weather.setSun(sys.optLong("sunrise"), sys.optLong("sunset"));
			}
			return weather;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the entries of a forecast answer, in their order. Gives null when it holds none.
	 */
	public static Weather[] jsonToForecast(JSONObject json) {
		if (json == null || !json.has("list")) {
			return null;
		}
		try {
			JSONArray list = json.getJSONArray("list");
			Weather[] weathers = new Weather[list.length()];
			for (int i = 0; i < weathers.length; i++) {
				// One malformed entry throws, and the whole forecast becomes null.
				weathers[i] = jsonToEntry(list.getJSONObject(i));
			}
			return weathers;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The parts that current weather and forecast entries share.
	 */
	private static Weather jsonToEntry(JSONObject json) throws Exception {
		Weather weather = new Weather();
		long dt = json.getLong("dt");
		// An entry without dt_txt gets the same kind of text, built from dt.
		weather.setData_receiving(dt, json.optString("dt_txt", dateToString(dt)));
		JSONObject main = json.getJSONObject("main");
		weather.setTemps(main.getDouble("temp"), main.getDouble("temp_min"), main.getDouble("temp_max"));
		JSONObject wind = json.optJSONObject("wind");
		// Missing humidity or wind give 0, so an answer without wind shows as "0 km/h N".
		weather.setHumidityAndWind(main.optInt("humidity"), wind != null ? wind.optDouble("speed", 0) : 0, wind != null ? wind.optInt("deg") : 0);
		// Only the first description of the weather array is used; an empty array throws.
		JSONObject description = json.getJSONArray("weather").getJSONObject(0);
		weather.setWeather(description.getString("description"), description.getString("icon"));
		return weather;
	}

	/**
	 * Formats a time in seconds, for example "16/12/2026 14:00".
	 */
	public static String dateToString(long seconds) {
		// Seconds times 1000 gives the milliseconds that Date expects. The text is in the device's
		// default time zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(seconds * 1000L));
	}

	public static double kelvinToCelsius(double kelvin) {
		return kelvin - ABSOLUTE_ZERO;
	}
}
