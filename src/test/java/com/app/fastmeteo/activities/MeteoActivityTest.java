/*
 * Drives the home screen. start builds the activity and waits until the fourth forecast day is
 * filled, the sign that its loaders are done. The tests compare shown fields with WeatherServer's
 * own answers, switch location on and off through the shadow location manager, click menu items,
 * and inspect dialogs and toasts. Each test starts with a fresh application, so the last known
 * city, the first-run notice and the launch count begin unset. RealDialogs lets the forecast day
 * dialog be filled again on each show.
 */
package com.app.fastmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.app.fastmeteo.R;
import com.app.fastmeteo.Screens;
import com.app.fastmeteo.grabbers.WeatherGrabber;
import com.app.fastmeteo.util.Util;

import java.net.URL;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen: what it shows with and without a position, its menu, the forecast day dialog,
 * the first-run notice and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.RealDialogs.class)
public class MeteoActivityTest {

	private static MeteoActivity start() throws Exception {
		Screens.app();
		MeteoActivity activity = Robolectric.buildActivity(MeteoActivity.class).setup().get();
		Screens.waitForText(activity, R.id.day4);
		return activity;
	}

	private static void waitForCity(final MeteoActivity activity, final String city) throws Exception {
		Screens.waitUntil(new Screens.Condition() {
			public boolean holds() {
				return Screens.text(activity, R.id.city).equals(city);
			}
		});
	}

	private static LocationManager locationManager() {
		return (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void positionShowsItsCityWeatherAndFourDays() throws Exception {
		Screens.setPosition(45.70, 4.90);
		MeteoActivity home = start();

		// The raw current weather for Lyon, read whole through the \A delimiter, gives the
		// expected texts; the position set above is near Lyon, not on it.
		JSONObject server = new JSONObject(new Scanner(new URL("http://api.openweathermap.org/data/2.5/weather?q=Lyon").openStream(), "UTF-8").useDelimiter("\\A").next());
		assertEquals("Lyon", Screens.text(home, R.id.city));
		assertTrue(Screens.text(home, R.id.temperature).matches("-?\\d+°C"));
		// Condition and humidity each end with a space, and humidity is the server's integer
		// followed by "% ".
		assertEquals(Util.capitalize(server.getJSONArray("weather").getJSONObject(0).getString("description")) + " ", Screens.text(home, R.id.condition));
		assertEquals(server.getJSONObject("main").getInt("humidity") + "% ", Screens.text(home, R.id.humidity));
		// Wind is whole km/h, then a one- or two-letter compass direction and a space.
		assertTrue(Screens.text(home, R.id.wind).matches("\\d+ km/h [NSEW]{1,2} "));
		JSONObject sys = server.getJSONObject("sys");
		// sunrise and sunset are in seconds, and times 1000 gives the milliseconds Date needs. The
		// screen joins both formatted times with " / ".
		assertEquals(Util.SUN_HOURS_FORMATTER.format(new Date(sys.getLong("sunrise") * 1000)) + " / "
				+ Util.SUN_HOURS_FORMATTER.format(new Date(sys.getLong("sunset") * 1000)), Screens.text(home, R.id.sunHours));
		for (int id : new int[] {R.id.day1, R.id.day2, R.id.day3, R.id.day4}) {
			assertTrue(Screens.text(home, id).matches("[A-Z][a-z]{2}"));
		}
		for (int id : new int[] {R.id.highTemp1, R.id.lowTemp1, R.id.highTemp2, R.id.lowTemp2, R.id.highTemp3, R.id.lowTemp3, R.id.highTemp4, R.id.lowTemp4}) {
			assertTrue(Screens.text(home, id).matches("-?\\d+°"));
		}
	}

	@Test
	public void noPositionShowsLastKnownCity() throws Exception {
		// With location off and nothing stored, the default city is shown.
		shadowOf(locationManager()).setLocationEnabled(false);
		assertEquals("Paris", Screens.text(start(), R.id.city));

		// A city found from a position becomes the last known one.
		shadowOf(locationManager()).setLocationEnabled(true);
		Screens.setPosition(43.35, 5.40);
		// Each start builds a new activity; the fix at 43.35, 5.40 resolves to Marseille.
		assertEquals("Marseille", Screens.text(start(), R.id.city));
		shadowOf(locationManager()).setLocationEnabled(false);
		assertEquals("Marseille", Screens.text(start(), R.id.city));
	}

	@Test
	public void refreshPositionLoadsTheNewFix() throws Exception {
		Screens.setPosition(45.70, 4.90);
		MeteoActivity home = start();

		assertTrue(shadowOf(home).clickMenuItem(R.id.refreshPosition));
		// The position is set only after the refresh was asked for, so the fix arrives while the
		// refresh is waiting for one.
		Screens.setPosition(52.50, 13.45);
		waitForCity(home, "Berlin");
		// The first fix stops the detection and its timer.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		// No toast means the failure timeout did not fire as well.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void refreshPositionWithoutFixFails() throws Exception {
		MeteoActivity home = start();
		String failed = home.getString(R.string.location_failed);

		// No provider: the failure shows at once.
		shadowOf(locationManager()).setLocationEnabled(false);
		shadowOf(home).clickMenuItem(R.id.refreshPosition);
		// The failure toast appears without any waiting.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(failed, ShadowToast.getTextOfLatestToast());

		// A provider with no fix: the failure shows after 15 s, once; the first request left no
		// timer to report again.
		shadowOf(locationManager()).setLocationEnabled(true);
		shadowOf(home).clickMenuItem(R.id.refreshPosition);
		// With a provider enabled, the refresh registers exactly one listener and waits for a fix
		// that never comes.
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());
		// Real time has to pass: after 14 s and a looper run the failure is not shown yet, and
		// waitUntil then polls up to about 15 s more for it.
		Thread.sleep(14000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		Screens.waitUntil(new Screens.Condition() {
			public boolean holds() {
				return ShadowToast.shownToastCount() == 2;
			}
		});
		// Another half second and looper run bring no repeat of the failure, and the listener is
		// gone.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void refreshCityKeepsFreshWeather() throws Exception {
		final MeteoActivity home = start();
		// A reload would show the temperature in the new unit.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("temperatureUnit", "F").commit();

		shadowOf(home).clickMenuItem(R.id.refreshCity);
		assertEquals(View.VISIBLE, home.findViewById(R.id.progressBar).getVisibility());
		Screens.waitUntil(new Screens.Condition() {
			public boolean holds() {
				return home.findViewById(R.id.progressBar).getVisibility() == View.GONE;
			}
		});
		// The temperature still ends in °C, so the weather already shown was kept.
		assertTrue(Screens.text(home, R.id.temperature).endsWith("°C"));
	}

	@Test
	public void returnToCurrentCityLeavesTheShownOne() throws Exception {
		// As the city list opens the home screen on one of its cities.
		Intent intent = new Intent(Screens.app(), MeteoActivity.class).putExtra("meteo", WeatherGrabber.getMeteoFor("Berlin", "en")).putExtra("loadMeteo", false);
		// The passed Berlin meteo is on screen right after setup, with no waiting.
		MeteoActivity home = Robolectric.buildActivity(MeteoActivity.class, intent).setup().get();
		assertEquals("Berlin", Screens.text(home, R.id.city));

		shadowOf(home).clickMenuItem(R.id.returnCurrentCity);
		// No position was given in this test, so the current city is the default one.
		waitForCity(home, "Paris");
	}

	@Test
	public void menuOpensWorldMeteoAndAbout() throws Exception {
		// The menu is used without waiting for the loaders.
		MeteoActivity home = Robolectric.buildActivity(MeteoActivity.class).setup().get();

		assertTrue(shadowOf(home).clickMenuItem(R.id.worldMeteo));
		assertEquals(WorldMeteoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		assertTrue(shadowOf(home).clickMenuItem(R.id.about));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(home.getString(R.string.about), latestDialogTitle());
		assertEquals(home.getString(R.string.about_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void dayCellOpensItsForecast() throws Exception {
		MeteoActivity home = start();
		// day2Layout is the second day's cell. Its dialog's day text starts with that day's short
		// name and shows the same high and low as the cell.
		home.findViewById(R.id.day2Layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialogText(dialog, R.id.day).startsWith(Screens.text(home, R.id.day2)));
		assertEquals(Screens.text(home, R.id.highTemp2), dialogText(dialog, R.id.highTemp));
		assertEquals(Screens.text(home, R.id.lowTemp2), dialogText(dialog, R.id.lowTemp));
		assertTrue(dialogText(dialog, R.id.condition).trim().length() > 0);

		// The same dialog is filled again for another day.
		dialog.dismiss();
		home.findViewById(R.id.day4Layout).performClick();
		// The dialog object is reused, yet its fields now hold day four's values, which needs
		// onPrepareDialog to run on every show, as RealDialogs provides.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialogText(dialog, R.id.day).startsWith(Screens.text(home, R.id.day4)));
		assertEquals(Screens.text(home, R.id.highTemp4), dialogText(dialog, R.id.highTemp));
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void firstRunNoticeShowsUntilItsOk() throws Exception {
		String title = Screens.app().getString(R.string.title_cookies);
		Robolectric.buildActivity(MeteoActivity.class).setup();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, latestDialogTitle());
		// Cancelling dismisses the notice without pressing its OK button.
		notice.cancel();

		// Dismissed without OK: it shows again.
		Robolectric.buildActivity(MeteoActivity.class).setup();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(notice, again);
		assertEquals(title, latestDialogTitle());
		// The neutral button is the notice's OK; idling the looper lets its click handling finish
		// before the next launch.
		again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Robolectric.buildActivity(MeteoActivity.class).setup();
		// The latest dialog is still the one confirmed, so the third launch showed no new notice.
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingPromptAfterFiveLaunches() throws Exception {
		// setup counts as the first launch; each pause and resume after it counts as one more.
		ActivityController<MeteoActivity> controller = Robolectric.buildActivity(MeteoActivity.class).setup();
		String rateTitle = Screens.app().getString(R.string.rate_title);
		for (int launch = 2; launch <= 4; launch++) {
			controller.pause().resume();
		}
		// After four launches the latest dialog is not the rating prompt.
		assertTrue(!rateTitle.equals(latestDialogTitle()));

		// The fifth launch brings up the rating prompt.
		controller.pause().resume();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(rateTitle, latestDialogTitle());
	}
}
