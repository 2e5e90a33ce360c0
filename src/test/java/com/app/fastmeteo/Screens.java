package com.app.fastmeteo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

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
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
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

	public interface Condition {
		boolean holds() throws Exception;
	}
}
