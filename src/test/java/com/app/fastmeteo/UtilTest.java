/*
 * Checks the Util rules the screens rest on: the saved city list, the meteo cache and its age
 * limit, the default last known city, the projection from coordinates to map pixels, and
 * temperature conversion between units. Robolectric gives each test a fresh application, so
 * preferences start empty. A meteo's age is forced through reflection on its private lastUpdate
 * field.
 */
package com.app.fastmeteo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.app.fastmeteo.grabbers.parsers.Conversor;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.ForecastConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of util.Util that the screens rest on, and the temperature units.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void cityListKeepsEachCityOnce() {
		Context context = Screens.app();
		Util.addCityInList(context, "Lyon");
		Util.addCityInList(context, "Rome");
		// Adding the same name again leaves a single entry in its first position.
		Util.addCityInList(context, "Lyon");
		assertEquals(Arrays.asList("Lyon", "Rome"), Util.getCitiesInList(context));
		Util.removeCityInList(context, "Lyon");
		assertEquals(Arrays.asList("Rome"), Util.getCitiesInList(context));
	}

	@Test
	public void meteoCacheServesOnlyFreshMeteo() throws Exception {
		Context context = Screens.app();
		GeoLocation lyon = new GeoLocation("Lyon", 45.76, 4.84);
		Meteo meteo = new Meteo("Lyon", new CurrentConditions());
		// 29 minutes old is inside the cache's age limit and 31 minutes is outside it, so the
		// limit lies between the two. The four-argument lookup with true refuses even the
		// 29-minute-old meteo.
		setLastUpdate(meteo, 29);
		Util.saveMeteoInCache(context, meteo, lyon);
		assertEquals("Lyon", Util.getMeteoFromCache(context, "Lyon", lyon).getCity());
		assertNull(Util.getMeteoFromCache(context, "Lyon", lyon, true));

		setLastUpdate(meteo, 31);
		Util.saveMeteoInCache(context, meteo, lyon);
		assertNull(Util.getMeteoFromCache(context, "Lyon", lyon));

		// A failed load does not replace the saved meteo.
		setLastUpdate(meteo, 0);
		Util.saveMeteoInCache(context, meteo, lyon);
		Util.saveMeteoInCache(context, null, lyon);
		assertEquals("Lyon", Util.getMeteoFromCache(context, "Lyon", lyon).getCity());
	}

	private static void setLastUpdate(Meteo meteo, int minutesAgo) throws Exception {
		Field lastUpdate = Meteo.class.getDeclaredField("lastUpdate");
		lastUpdate.setAccessible(true);
		// The L suffix makes the product a long, and the Date lies minutesAgo minutes before now.
		lastUpdate.set(meteo, new Date(System.currentTimeMillis() - minutesAgo * 60000L));
	}

	@Test
	public void lastKnownCityDefaultsToParisWithoutCoordinates() {
		GeoLocation city = Util.getLastKnownCity(Screens.app());
		assertEquals("Paris", city.getLocationName());
		assertFalse(city.isLatAndLongPresent());
	}

	@Test
	public void mapCoordsFromGps() {
		// The expected pixels fit x = (longitude + 180) × width / 360 and y = (90 − latitude) ×
		// height / 180, truncated. Lyon on 360 × 180 gives 184.84 → 184 and 44.24 → 44. Sydney on
		// 720 × 360 gives 662.42 → 662 and 247.74 → 247.
		assertArrayEquals(new int[] {180, 90}, Util.getMapCoordsFromGps(360, 180, 0, 0));
		assertArrayEquals(new int[] {184, 44}, Util.getMapCoordsFromGps(360, 180, 45.76, 4.84));
		assertArrayEquals(new int[] {662, 247}, Util.getMapCoordsFromGps(720, 360, -33.87, 151.21));
	}

	@Test
	public void temperaturesInPreferredUnit() {
		Context context = Screens.app();
		assertEquals(0, Conversor.kelvinToCelsius(273.15), 1e-9);
		assertEquals(26.85, Conversor.kelvinToCelsius(300), 1e-9);

		CurrentConditions current = new CurrentConditions();
		current.setTemperature(12.4);
		ForecastConditions day = new ForecastConditions();
		day.setHighTemperature("12°");
		day.setLowTemperature("-3°");
		// The current temperature shows as a whole number with its unit (12.4 → "12°C"); forecast
		// values have no unit letter.
		assertEquals("12°C", current.getTemperatureInPreferredUnit(context));
		assertEquals("12°", day.getHighTemperatureInPreferredUnit(context));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("temperatureUnit", "F").commit();
		// In Fahrenheit values are rounded to the nearest degree: 12.4 °C is 54.32 °F ("54°F"),
		// 12° is 53.6 ("54°") and −3° is 26.6 ("27°").
		assertEquals("54°F", current.getTemperatureInPreferredUnit(context));
		assertEquals("54°", day.getHighTemperatureInPreferredUnit(context));
		assertEquals("27°", day.getLowTemperatureInPreferredUnit(context));
	}
}
