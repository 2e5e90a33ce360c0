/*
 * Exercises the grabbers end to end against WeatherServer, which Screens.app starts: weather by
 * city name and by position, forward geocoding with its cache, reverse geocoding with the last
 * known city it stores, and the grouping of the 3-hourly forecast into days. The last test
 * rebuilds the expected days on its own from the raw forecast JSON and compares them field by
 * field. That way the grouping rule itself is checked, not only the shape of the result.
 * Robolectric gives each test a fresh application and preferences, so every cache starts empty.
 */
package com.app.fastmeteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.app.fastmeteo.grabbers.CityGrabber;
import com.app.fastmeteo.grabbers.LocationGrabber;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.grabbers.parsers.JsonParser;
import com.app.fastmeteo.model.ForecastConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grabbers against the stand-in server: weather by name and by position, geocoding both ways,
 * and the grouping of the 3-hourly forecast into days.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabbersTest {

	@Test
	public void meteoForCityNameAndForLocation() {
		Context context = Screens.app();
		Meteo byName = WeatherGrabber.getMeteoFor("Lyon", Util.DEFAULT_LANG);
		assertEquals("Lyon", byName.getCity());
		assertEquals(45.76, byName.getLatitude(), 0.001);
		// Celsius is the default unit, so a whole number followed by °C is expected; the optional
		// minus allows temperatures below zero.
		assertTrue(byName.getCurrentConditions().getTemperatureInPreferredUnit(context).matches("-?\\d+°C"));
		assertTrue(byName.getCurrentConditions().getHumidity().endsWith("%"));
		assertTrue(byName.getSunrise().before(byName.getSunset()));
		assertFourDays(byName.getForecastConditionses());

		// The nearest city of the server answers; the meteo keeps the location asked for.
		Meteo byLocation = WeatherGrabber.getMeteoFor(new GeoLocation("here", 45.70, 4.90), Util.DEFAULT_LANG);
		assertEquals("Lyon", byLocation.getCity());
		assertEquals(45.70, byLocation.getLatitude(), 0.001);
		assertFourDays(byLocation.getForecastConditionses());

		// An unknown city yields null.
		assertNull(WeatherGrabber.getMeteoFor("Nowhereville", Util.DEFAULT_LANG));
		// A name with a space goes into the query encoded.
		Meteo spaced = WeatherGrabber.getMeteoFor("New York", Util.DEFAULT_LANG);
		assertEquals(40.71, spaced.getLatitude(), 0.001);
		assertFourDays(spaced.getForecastConditionses());
	}

	/**
	 * Checks only the count and that each day got a short name, a long name and an icon; their
	 * values are checked in the last test.
	 */
	private static void assertFourDays(List<ForecastConditions> days) {
		assertEquals(4, days.size());
		for (ForecastConditions day : days) {
			assertTrue(day.getDayOfWeek().length() > 0 && day.getDayOfWeekLong().length() > 0 && day.getIcon().length() > 0);
		}
	}

	@Test
	public void locationFromCityName() {
		Context context = Screens.app();
		GeoLocation lyon = LocationGrabber.getLocationFromCity(context, "Lyon");
		assertEquals(45.76, lyon.getLatitude(), 0.001);
		assertEquals(4.84, lyon.getLongitude(), 0.001);
		// The lookup has filled the city coordinate cache under the name as typed.
		assertEquals(4.84, Util.getCityCoordFromCache(context, "Lyon").getLongitude(), 0.001);

		GeoLocation withCountry = LocationGrabber.getLocationFromCity(context, "Lyon,FR");
		// A country suffix stays in the location name, while the coordinates still come out as
		// Lyon's.
		assertEquals("Lyon,FR", withCountry.getLocationName());
		assertEquals(45.76, withCountry.getLatitude(), 0.001);

		assertNull(LocationGrabber.getLocationFromCity(context, "Nowhereville"));
		// The default city's coordinates are known without asking the server (48.86 there).
		assertEquals(48.8566, LocationGrabber.getLocationFromCity(context, "Paris").getLatitude(), 0.00001);
	}

	@Test
	public void cityFromPositionIsStoredAsLastKnownCity() {
		Context context = Screens.app();
		// Nothing found yet: the default city, with its known coordinates.
		assertEquals(48.8566, CityGrabber.getCityFromLocation(context, null).getLatitude(), 0.00001);

		Location position = new Location(LocationManager.GPS_PROVIDER);
		position.setLatitude(45.70);
		position.setLongitude(4.90);
		assertEquals("Lyon", CityGrabber.getCityFromLocation(context, position).getLocationName());

		// The stored city pairs the found name with the device's own coordinates (45.70, 4.90),
		// not Lyon's (45.76, 4.84). A later call with no position returns it instead of the
		// default city.
		GeoLocation last = Util.getLastKnownCity(context);
		assertEquals("Lyon", last.getLocationName());
		assertEquals(45.70, last.getLatitude(), 0.001);
		assertEquals(4.90, last.getLongitude(), 0.001);
		assertEquals("Lyon", CityGrabber.getCityFromLocation(context, null).getLocationName());
	}

	/**
	 * The days computed here from the raw forecast of the same server: entries grouped by local
	 * date, names, condition and icon from the midday entry, a day without one dropped, low / high
	 * the min / max over the day in whole degrees Celsius, four days at most.
	 */
	@Test
	public void forecastEntriesGroupedIntoDays() throws Exception {
		Context context = Screens.app();
		String url = "http://api.openweathermap.org/data/2.5/forecast?q=Lyon&mode=json";
		JSONArray entries;
		List<ForecastConditions> days;
		long first;
		// Asked again if a new 3-hour slot began in between.
		do {
			// The same first timestamp before and after the grabber's fetch means the expected
			// days below are built from the forecast the grabber saw.
			first = new JsonParser(url).getJSONFromUrl().getJSONArray("list").getJSONObject(0).getLong("dt");
			days = WeatherGrabber.loadForecastConditions("Lyon", Util.DEFAULT_LANG);
			entries = new JsonParser(url).getJSONFromUrl().getJSONArray("list");
		} while (entries.getJSONObject(0).getLong("dt") != first);

		// Days are keyed by date in the default time zone, so entries fall into local days.
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy");
		List<String[]> expected = new ArrayList<String[]>();
		String day = null;
		String[] midday = null;
		double min = 0, max = 0;
		// A change of date closes the previous day, which is kept only if a midday entry was seen.
		// The new day then starts with min and max taken from its first entry.
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			Date date = new Date(entry.getLong("dt") * 1000L);
			JSONObject main = entry.getJSONObject("main");
			if (!dayFormat.format(date).equals(day)) {
				if (midday != null) {
					// The cast truncates toward zero, not down: 280.4 K gives 7.25 and "7°", and
					// 270.0 K gives -3.15 and "-3°".
					expected.add(new String[] {midday[0], midday[1], midday[2], midday[3], (int) (min - 273.15) + "°", (int) (max - 273.15) + "°"});
				}
				day = dayFormat.format(date);
				midday = null;
				min = main.getDouble("temp_min");
				max = main.getDouble("temp_max");
			}
			min = Math.min(min, main.getDouble("temp_min"));
			max = Math.max(max, main.getDouble("temp_max"));
			// Midday is picked from the server's dt_txt text. That entry supplies the short and
			// long day names, the capitalized condition with a trailing space, and the icon.
			if (entry.getString("dt_txt").contains("12:00:00")) {
				JSONObject weather = entry.getJSONArray("weather").getJSONObject(0);
				String description = weather.getString("description");
				midday = new String[] {cap(new SimpleDateFormat("EEE").format(date)), cap(new SimpleDateFormat("EEEE").format(date)),
						cap(description) + " ", weather.getString("icon")};
			}
		}

		// Only four expected days are compared, so the raw forecast must hold at least four days
		// with a midday entry.
		assertEquals(4, days.size());
		for (int i = 0; i < 4; i++) {
			ForecastConditions got = days.get(i);
			String[] want = expected.get(i);
			assertEquals(want[0], got.getDayOfWeek());
			assertEquals(want[1], got.getDayOfWeekLong());
			assertEquals(want[2], got.getCondition());
			assertEquals(want[3], got.getIcon());
			assertEquals(want[4], got.getLowTemperatureInPreferredUnit(context));
			assertEquals(want[5], got.getHighTemperatureInPreferredUnit(context));
		}
	}

	/**
	 * Upper-cases the first character only; the text must have at least one character, or
	 * substring throws.
	 */
	private static String cap(String text) {
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}
}
