/*
 * Gathers shared helpers around two stores. The default shared preferences hold the saved city
 * list and the display settings. A private "cachePreferences" file holds city coordinates, the
 * last city found from a position, and serialized meteos. The city list is a single
 * separator-joined string that is read, changed and written whole on each call. Meteos are
 * Java-serialized, Base64-encoded and kept as text, and a cached meteo expires after OUT_OF_DATE
 * minutes.
 */
package com.app.fastmeteo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Formats, the saved city list, the caches and the preferences that every screen reads.
 */
public class Util {
	public static final String DEFAULT_LANG = "en";
	/** When true, the loaders that pass it skip the meteo cache. */
	public static final boolean FORCE_REFRESH_CACHE = false;
	/** Key of the city list's meteos in saved state. */
	public static final String LIST_CITIES_PARAM = "listCities";

	/**
	 * SimpleDateFormat is not thread safe, so these shared instances should be used from only one
	 * thread at a time. They use the default locale.
	 */
	public static final SimpleDateFormat CURRENT_DATE_FORMATTER = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat DAY_SHORT_FORMATTER = new SimpleDateFormat("EEE");
	public static final SimpleDateFormat DAY_LONG_FORMATTER = new SimpleDateFormat("EEEE");
	public static final SimpleDateFormat SUN_HOURS_FORMATTER = new SimpleDateFormat("HH:mm");

	/** Minutes after which a meteo or a list is out of date. */
	private static final int OUT_OF_DATE = 30;
	/** Shown until a city is found from a position; its coordinates are known below. */
	private static final String DEFAULT_CITY = "Paris";
	/**
	 * Keyed by bare city name. Each value is "lat,lng" text, the form that toGeoLocation splits.
	 */
	private static final HashMap<String, String> CITY_COORDINATES = new HashMap<String, String>();
	static {
		CITY_COORDINATES.put(DEFAULT_CITY, "48.8566,2.3522");
	}
	/** The city list is kept as one preference, its names joined by this separator. */
	private static final String CITIES_SEPARATOR = ";";
	private static final String CACHE_PREFERENCES = "cachePreferences";

	/**
	 * Only the first character is uppercased, using the default locale: "light rain" gives "Light
	 * rain". Null and "" come back unchanged.
	 */
	public static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	// Saved cities

	public static ArrayList<String> getCitiesInList(Context context) {
		String cities = PreferenceManager.getDefaultSharedPreferences(context).getString(LIST_CITIES_PARAM, "");
		ArrayList<String> list = new ArrayList<String>();
		// Splitting an empty string would give one empty name, so an empty preference becomes an
		// empty list here instead.
		if (cities.length() > 0) {
			list.addAll(Arrays.asList(cities.split(CITIES_SEPARATOR)));
		}
		return list;
	}

	public static void addCityInList(Context context, String city) {
		ArrayList<String> cities = getCitiesInList(context);
		// Duplicates are ignored and the order of addition is kept. Nothing is written when the
		// city is already in the list.
		if (!cities.contains(city)) {
			cities.add(city);
			saveCitiesInList(context, cities);
		}
	}

	public static void removeCityInList(Context context, String city) {
		ArrayList<String> cities = getCitiesInList(context);
		// Writes only when the city was present. remove compares with equals, so the name must
		// match exactly.
		if (cities.remove(city)) {
			saveCitiesInList(context, cities);
		}
	}

	private static void saveCitiesInList(Context context, ArrayList<String> cities) {
		StringBuilder joined = new StringBuilder();
		for (String city : cities) {
			// A separator goes before every name except the first, so ["Paris","Lyon"] gives
			// "Paris;Lyon". A name containing ";" would read back as two cities.
			joined.append(joined.length() > 0 ? CITIES_SEPARATOR : "").append(city);
		}
		// commit writes synchronously, so the list is stored before the call returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LIST_CITIES_PARAM, joined.toString()).commit();
	}

	// Coordinates

	public static void addCityCoordInCache(Context context, GeoLocation city) {
		// Stored under "coord_" plus the location name, as "lat,lng" text.
		cache(context).edit().putString("coord_" + city.getLocationName(), city.getLatitude() + "," + city.getLongitude()).commit();
	}

	public static GeoLocation getCityCoordFromCache(Context context, String city) {
		// Gives null when the city was never cached.
		return toGeoLocation(city, cache(context).getString("coord_" + city, null));
	}

	/**
	 * Known coordinates of a bare city name as "lat,lng" text, or null.
	 */
	public static String getCityCoordinates(String city) {
		return CITY_COORDINATES.get(city);
	}

	/**
	 * Stores the city last found from a position, for getLastKnownCity.
	 */
	public static void saveLastKnownCity(Context context, GeoLocation city) {
		cache(context).edit().putString("lastKnownCity", city.getLocationName())
				.putString("lastKnownCityCoord", city.getLatitude() + "," + city.getLongitude()).commit();
	}

	/**
	 * The city last found from a position, else the default city, with no coordinates.
	 */
	public static GeoLocation getLastKnownCity(Context context) {
		SharedPreferences cache = cache(context);
		String city = cache.getString("lastKnownCity", null);
		if (city == null) {
			// This default location has no coordinates, so its isLatAndLongPresent is false.
			return new GeoLocation(DEFAULT_CITY);
		}
		// A name saved without coordinates gives null here, not a location without coordinates.
		return toGeoLocation(city, cache.getString("lastKnownCityCoord", null));
	}

	private static GeoLocation toGeoLocation(String city, String coord) {
		if (coord == null) {
			return null;
		}
		String[] split = coord.split(",");
		// "48.8566,2.3522" gives latitude 48.8566 and longitude 2.3522. Text without a comma
		// throws.
		return new GeoLocation(city, Double.parseDouble(split[0]), Double.parseDouble(split[1]));
	}

	// Meteo cache

	public static Meteo getMeteoFromCache(Context context, String city, GeoLocation geoLocation) {
		return getMeteoFromCache(context, city, geoLocation, false);
	}

	/**
	 * The meteo saved for the city, unless it is out of date or a refresh is forced.
	 */
	public static Meteo getMeteoFromCache(Context context, String city, GeoLocation geoLocation, boolean forceRefresh) {
		// The key is built from the city text passed here, so it must match the location name the
		// meteo was saved under.
		String saved = cache(context).getString("meteo_" + city, null);
		if (forceRefresh || saved == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT)));
			Meteo meteo = (Meteo) in.readObject();
			// Deserializing restores the original lastUpdate, so a meteo saved 31 minutes ago is
			// discarded. Any decoding or class error also gives null, so the caller fetches again.
			return meteo.isOutOfDate() ? null : meteo;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Saves the meteo under the location's name. A null meteo is not saved.
	 */
	public static void saveMeteoInCache(Context context, Meteo meteo, GeoLocation geoLocation) {
		if (meteo != null && geoLocation != null) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(meteo);
				// Closing flushes the object stream, so the byte array holds the whole object
				// before it is encoded.
				out.close();
				// When serialization fails, the exception is dropped and the meteo is simply not
				// cached.
				cache(context).edit().putString("meteo_" + geoLocation.getLocationName(), Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
			} catch (Exception e) {

			}
		}
	}

	private static SharedPreferences cache(Context context) {
		return context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean isLastUpdateOufOfDate(Date lastUpdate) {
		return isLastUpdateOufOfDate(lastUpdate, OUT_OF_DATE);
	}

	/**
	 * True when there was no update yet, or when it is older than the given minutes.
	 */
	public static boolean isLastUpdateOufOfDate(Date lastUpdate, int minutes) {
		// 30 minutes is 30 × 60000 = 1,800,000 ms. The long literal keeps the product from
		// overflowing int for large minute counts.
		return lastUpdate == null || System.currentTimeMillis() - lastUpdate.getTime() > minutes * 60000L;
	}

	// Location and display

	public static String getBestProviderForLocation(LocationManager locationManager, Criteria criteria, boolean enabledOnly) {
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	/**
	 * The three colours of the preferences, as colour texts, under backgroundColor, textColor and
	 * secondTextColor.
	 */
	public static HashMap<String, String> getColorsFromPreferences(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		HashMap<String, String> colors = new HashMap<String, String>();
		colors.put("backgroundColor", preferences.getString("backgroundColor", "#FFFFFF"));
		colors.put("textColor", preferences.getString("textColor", "#000000"));
		colors.put("secondTextColor", preferences.getString("secondTextColor", "#1565C0"));
		return colors;
	}

	/**
	 * "#RRGGBB" becomes "#AARRGGBB", a little transparent, as the widgets' background.
	 */
	public static String getColorWithAlpha(String color) {
		// Only the seven-character "#RRGGBB" form gets an alpha prefix, so "#1565C0" becomes
		// "#CC1565C0". Other forms are returned unchanged.
		return color.length() == 7 ? "#CC" + color.substring(1) : color;
	}

	/**
	 * The point of a world map of the given size (equirectangular, longitude -180 on the left,
	 * latitude 90 at the top) where the coordinates fall.
	 */
	public static int[] getMapCoordsFromGps(int width, int height, double latitude, double longitude) {
		// For example, on a 360 × 180 map, latitude 0 and longitude 0 give (180, 90). Longitude
		// 180 lands on x = width, one pixel past the last column.
		return new int[] {(int) ((longitude + 180) / 360 * width), (int) ((90 - latitude) / 180 * height)};
	}

	public static float dpiToPixels(Context context, int dpi) {
		// For example, 12 dp at density 2.0 gives 24 px.
		return dpi * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * A text size for a long city name: one point less for each character past ten, 12 at least.
	 */
	public static float getTextSize(String city, float size) {
		// "San Francisco" (13 characters) at size 16 gives 13. A 20-character name would give 6
		// and is raised to 12. Names shorter than ten characters get larger: 8 characters give 18.
		return Math.max(12f, size - (city.length() - 10));
	}

	/**
	 * Today, for example "wednesday 16 december".
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("EEEE d MMMM").format(new Date());
	}
}
