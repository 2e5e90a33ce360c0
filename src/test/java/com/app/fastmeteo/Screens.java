/*
 * Holds what every test shares. app starts WeatherServer before handing out the Robolectric
 * application, so the code under test can reach the server. setPosition feeds a GPS fix to the
 * shadow location manager. waitUntil and its wrappers pump the main looper until a loader's result
 * is on screen. RealDialogs, turned on per test class through @Config, replaces Robolectric's
 * dialog handling with the framework's own.
 */
package com.app.fastmeteo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.WeatherServer;

/**
 * What the tests share: the stand-in server, a device position, and waiting for the loaders.
 */
public class Screens {

	public static Application app() {
		WeatherServer.start();
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Gives the device a last known GPS position.
	 */
	public static void setPosition(double lat, double lng) {
		// Both location permissions are granted first, so permission checks made before asking for
		// a position succeed.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The fix carries the current time. simulateLocation records it as the provider's last
		// known location and also delivers it to any registered listener, so a refresh already
		// waiting for a fix receives it.
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(location);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the main looper until the condition holds, as the background loaders finish.
	 */
	public static void waitUntil(Condition condition) throws Exception {
		// Up to 300 rounds, about 15 s in all. Each round runs the tasks queued on the main
		// looper, where loaders post their results, then checks the condition, then sleeps 50 ms
		// of real time so background threads can progress.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	public static void waitForText(final Activity activity, final int id) throws Exception {
		waitUntil(new Condition() {
			public boolean holds() {
				return text(activity, id).length() > 0;
			}
		});
	}

	/**
	 * Waits until the view, a screen's progress bar, is gone: its loader has finished.
	 */
	public static void waitGone(final View view) throws Exception {
		waitUntil(new Condition() {
			public boolean holds() {
				return view.getVisibility() == View.GONE;
			}
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Robolectric's showDialog calls onPrepareDialog only when the dialog is first made, before
	 * its views exist, and drops the args. With @Config(shadows = Screens.RealDialogs.class) the
	 * framework's own showDialog runs, as on a device: onPrepareDialog(id, dialog, args) on every
	 * show.
	 */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector method calls Activity's own showDialog rather than this
			// shadow, so the call does not loop back here.
			return reflector(ActivityDialogs.class, activity).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
