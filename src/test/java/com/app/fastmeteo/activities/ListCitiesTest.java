/*
 * Drives the city list screen: adding cities through the add dialog, loading saved ones, opening
 * one on the home screen, refreshing inside and outside the freshness time, and removing one with
 * a long press. Every step that loads waits for the progress bar to go, which marks the loader's
 * end. Expected temperatures are read straight from WeatherServer.
 */
package com.app.fastmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fastmeteo.R;
import com.app.fastmeteo.Screens;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The city list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.RealDialogs.class)
public class ListCitiesTest {

	@Test
	public void addsCitiesWithTheirWeatherAndIgnoresBlankOrUnknown() throws Exception {
		Screens.app();
		ListCitiesActivity list = Robolectric.buildActivity(ListCitiesActivity.class).setup().get();
		// With no saved city, the screen says so in a toast as soon as it starts.
		assertEquals(list.getString(R.string.empty_list_city), ShadowToast.getTextOfLatestToast());

		// The typed names show the add rules: lower case is stored capitalized, surrounding spaces
		// are trimmed, a blank entry is dropped, and a city the server does not know is not added.
		for (String typed : new String[] {"tokyo", " Lyon ", "  ", "Atlantis"}) {
			assertTrue(shadowOf(list).clickMenuItem(R.id.addMenu));
			AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
			((TextView) add.findViewById(R.id.commentText)).setText(typed);
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.waitGone(list.findViewById(R.id.progressBar));
		}
		assertEquals(Arrays.asList("Tokyo", "Lyon"), Util.getCitiesInList(list));
		ListView rows = list.getListView();
		// populateItems has the ListView create its row views, so getChildAt returns them.
		shadowOf(rows).populateItems();
		assertEquals(2, rows.getCount());
		for (int i = 0; i < 2; i++) {
			String city = ((TextView) rows.getChildAt(i).findViewById(R.id.city)).getText().toString();
			assertEquals(Util.getCitiesInList(list).get(i), city);
			// A row shows the current temperature in whole degrees Celsius, matched against
			// serverCelsius's own rounding.
			assertEquals(serverCelsius(city) + "°C", ((TextView) rows.getChildAt(i).findViewById(R.id.temp)).getText().toString());
		}
	}

	@Test
	public void savedCitiesLoadOpenRefreshAndRemove() throws Exception {
		Util.addCityInList(Screens.app(), "Tokyo,JP");
		Util.addCityInList(Screens.app(), "Lyon,FR");
		ListCitiesActivity list = Robolectric.buildActivity(ListCitiesActivity.class).setup().get();
		ListView rows = list.getListView();
		View progress = list.findViewById(R.id.progressBar);
		Screens.waitGone(progress);
		assertEquals(2, rows.getCount());

		// A tap opens the home screen on that city's loaded weather.
		shadowOf(rows).performItemClick(1);
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(MeteoActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Lyon,FR", ((Meteo) home.getSerializableExtra("meteo")).getCity());
		// Because the default is true, this assertion proves the extra was set to false alongside
		// the loaded meteo.
		assertFalse(home.getBooleanExtra("loadMeteo", true));

		// Refresh within the freshness time only shows the progress, and keeps the rows.
		assertTrue(shadowOf(list).clickMenuItem(R.id.refreshCities));
		assertEquals(View.VISIBLE, progress.getVisibility());
		Screens.waitGone(progress);
		assertEquals(2, rows.getCount());

		// Half an hour later a refresh loads again: the old rows go at once, so none can be removed
		// from under it, and the new ones come as they load.
		ReflectionHelpers.setField(list, "lastUpdate", new Date(System.currentTimeMillis() - 31 * 60000L));
		assertTrue(shadowOf(list).clickMenuItem(R.id.refreshCities));
		assertEquals(0, rows.getCount());
		Screens.waitGone(progress);
		assertEquals(2, rows.getCount());

		// A long press, which opens nothing else, and confirm remove the row and the saved city.
		View row = rows.getChildAt(0);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// A held press: DOWN, then the main looper's clock moves past the long-press timeout by
		// 500 ms so the pending long-press callback runs, then UP at the same point.
		rows.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		rows.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is the remove_city text with #city# replaced by the pressed row's city, here
		// the first row's.
		assertEquals(list.getString(R.string.remove_city).replace("#city#", "Tokyo,JP"),
				((TextView) remove.findViewById(android.R.id.message)).getText().toString());
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());
		// Rows hold the Meteo objects themselves, so the remaining one is read back by its city.
		assertEquals("Lyon,FR", ((Meteo) rows.getItemAtPosition(0)).getCity());
		assertEquals(Arrays.asList("Lyon,FR"), Util.getCitiesInList(list));
	}

	/**
	 * The current temperature the stand-in server gives for the city, in whole degrees Celsius.
	 */
	private static long serverCelsius(String city) throws Exception {
		InputStream in = new URL("http://api.openweathermap.org/data/2.5/weather?q=" + city).openStream();
		// The \A delimiter makes the scanner return the whole body as one token. The Kelvin
		// temperature is then rounded: 285.0 K is 11.85 °C and comes out as 12.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return Math.round(new JSONObject(body).getJSONObject("main").getDouble("temp") - 273.15);
	}
}
