/*
 * Tests the world map and a country map with Robolectric's native graphics, so each view is really
 * drawn into a bitmap and its pixels can be checked. A dot's expected pixel comes from the cached
 * geocoded coordinates passed through Util.getMapCoordsFromGps. Taps are single DOWN events at
 * chosen points, and the started intent or shown dialog tells what a tap opened. Drawing the
 * country map in each display mode and comparing the bitmaps shows that each mode draws something
 * different.
 */
package com.app.fastmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.fastmeteo.R;
import com.app.fastmeteo.Screens;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.sun.GeoLocation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 8 and 9: the world map and the country map, drawn for real into bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.RealDialogs.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
	/**
	 * The exact ARGB int a city's dot has in the drawn bitmap; pixels are compared against it as
	 * ints.
	 */
	private static final int DOT = 0xFFFF0000;

	@Test
	public void worldMapDrawsSavedCitiesOpensTappedOneAddsAndRefreshes() throws Exception {
		for (String city : new String[] {"Tokyo,JP", "Lyon,FR"}) {
			Util.addCityInList(Screens.app(), city);
		}
		MapWorldActivity map = Robolectric.buildActivity(MapWorldActivity.class).setup().get();
		Screens.waitGone(map.getProgressBar());
		View view = map.findViewById(R.id.mapWorld);
		checkTapOpens(map, view, "Tokyo,JP");
		checkTapOpens(map, view, "Lyon,FR");
		// A tap far from every city opens nothing.
		touch(view, 1, 1);
		assertNull(shadowOf(map).getNextStartedActivity());

		assertTrue(shadowOf(map).clickMenuItem(R.id.addMenu));
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.commentText)).setText("sydney");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitGone(map.getProgressBar());
		// The new city is stored capitalized, after the saved ones, and gets its own dot.
		assertEquals(Arrays.asList("Tokyo,JP", "Lyon,FR", "Sydney"), Util.getCitiesInList(map));
		checkTapOpens(map, view, "Sydney");

		assertTrue(shadowOf(map).clickMenuItem(R.id.refreshMapWorld));
		assertEquals(View.VISIBLE, map.getProgressBar().getVisibility());
		Screens.waitGone(map.getProgressBar());
	}

	@Test
	public void countryMapLoadsCitiesSwitchesModesRefreshesAndOpensCity() throws Exception {
		// The extras give the map drawable, the string array of the country's cities and the
		// title, all as resource ids.
		Intent japan = new Intent(Screens.app(), MapCountryActivity.class).putExtra("countryDrawable", R.drawable.map_japan)
				.putExtra("arrayCountry", R.array.japan).putExtra("nameCountry", R.string.map_japan);
		MapCountryActivity map = Robolectric.buildActivity(MapCountryActivity.class, japan).setup().get();
		Screens.waitGone(map.getProgressBar());
		assertEquals(map.getString(R.string.map_japan), map.getTitle().toString());
		List<String> cities = Arrays.asList(map.getResources().getStringArray(R.array.japan));
		for (String city : cities) {
			// After the loader, every city of the country's array is in the meteo cache, looked up
			// by name with a null location.
			assertNotNull(city, Util.getMeteoFromCache(map, city, null));
		}

		View view = map.findViewById(R.id.mapCountry);
		Bitmap icons = draw(view);
		shadowOf(map).clickMenuItem(R.id.showWindCountry);
		Bitmap wind = draw(view);
		shadowOf(map).clickMenuItem(R.id.showTempCountry);
		Bitmap temp = draw(view);
		// Wind and temperature modes draw differently from the icons and from each other. Going
		// back to the weather mode, and refreshing, both give the icons bitmap again pixel for
		// pixel.
		assertFalse(icons.sameAs(wind));
		assertFalse(wind.sameAs(temp));
		assertFalse(temp.sameAs(icons));
		shadowOf(map).clickMenuItem(R.id.showMeteoCountry);
		assertTrue(draw(view).sameAs(icons));

		shadowOf(map).clickMenuItem(R.id.refreshMapCountry);
		assertEquals(View.VISIBLE, map.getProgressBar().getVisibility());
		Screens.waitGone(map.getProgressBar());
		assertTrue(draw(view).sameAs(icons));

		// A tap just inside the first dot found opens its city's dialog; its details button opens
		// the home screen on that city.
		int found = 0, width = icons.getWidth();
		// Scans pixels in row order from the top left, with found counting pixels: x is found %
		// width and y is found / width, so with a width of 400, found = 1203 is (3, 3).
		while (icons.getPixel(found % width, found / width) != DOT) {
			found++;
		}
		touch(view, found % width + 1, found / width + 4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String city = ((TextView) dialog.findViewById(R.id.city)).getText().toString();
		assertTrue(city, cities.contains(city));
		dialog.findViewById(R.id.showDetails).performClick();
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(MeteoActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(city, ((Meteo) home.getSerializableExtra("meteo")).getCity());
	}

	/**
	 * The city's dot is drawn where its geocoded coordinates fall, and a tap on its label opens
	 * its weather.
	 */
	private static void checkTapOpens(Activity map, View view, String city) {
		GeoLocation place = Util.getCityCoordFromCache(map, city);
		int[] at = Util.getMapCoordsFromGps(view.getMeasuredWidth(), view.getMeasuredHeight(), place.getLatitude(), place.getLongitude());
		assertEquals(DOT, draw(view).getPixel(at[0], at[1]));
		touch(view, at[0] + 5, at[1] + 5);
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(MeteoActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(city, ((Meteo) home.getSerializableExtra("meteo")).getCity());
	}

	private static Bitmap draw(View view) {
		// The bitmap has the view's laid-out size, so setup must have laid the view out. Each call
		// draws the current state again, which lets successive results be compared.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void touch(View view, float x, float y) {
		// Only ACTION_DOWN is sent, with zero times; the assertions right after each call show the
		// maps act on it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

}
