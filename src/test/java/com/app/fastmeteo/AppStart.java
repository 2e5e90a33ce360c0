/*
 * Launches the app as a launcher would and prints its home screen as text. The lat and lng system
 * properties go to Screens.setPosition before the activity exists, so its first location lookup
 * finds them. The launch intent comes from the package manager, and its component class is built
 * and run through create, start and resume. The test then waits until the fourth forecast day is
 * filled before reading the fields.
 */
package com.app.fastmeteo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the app as the launcher does, with a device position (system
 * properties lat and lng, Lyon by default), against the stand-in server, and prints the home
 * screen once its loaders are done.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Screens.setPosition(Double.parseDouble(System.getProperty("lat", "45.76")), Double.parseDouble(System.getProperty("lng", "4.84")));
		Intent launch = Screens.app().getPackageManager().getLaunchIntentForPackage(Screens.app().getPackageName());
		// Class.forName with asSubclass turns the launcher component named in the intent into an
		// Activity class that Robolectric can build.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		Screens.waitForText(home, R.id.day4);

		StringBuilder screen = new StringBuilder("Home screen of ").append(launcher.getSimpleName()).append('\n');
		for (int id : new int[] {R.id.city, R.id.temperature, R.id.condition, R.id.humidity, R.id.wind, R.id.sunHours}) {
			screen.append("  ").append(home.getResources().getResourceEntryName(id)).append(": ").append(Screens.text(home, id)).append('\n');
		}
		// Each row holds one forecast day's view ids in the order name, high, low, printed as
		// "name: high / low".
		int[][] days = {{R.id.day1, R.id.highTemp1, R.id.lowTemp1}, {R.id.day2, R.id.highTemp2, R.id.lowTemp2},
				{R.id.day3, R.id.highTemp3, R.id.lowTemp3}, {R.id.day4, R.id.highTemp4, R.id.lowTemp4}};
		for (int[] day : days) {
			screen.append("  ").append(Screens.text(home, day[0])).append(": ").append(Screens.text(home, day[1]))
					.append(" / ").append(Screens.text(home, day[2])).append('\n');
		}
		System.out.println(screen);
	}
}
