package com.app.fastmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.fastmeteo.R;
import com.app.fastmeteo.Screens;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The preferences screen, opened from the home menu, and the home screen applying its colours and
 * temperature unit.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void homeMenuOpensThePreferences() throws Exception {
		MeteoActivity home = Robolectric.buildActivity(MeteoActivity.class).setup().get();
		assertTrue(shadowOf(home).clickMenuItem(R.id.preferences));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		for (String key : new String[] {"backgroundColor", "textColor", "secondTextColor"}) {
			ListPreference colour = (ListPreference) preferences.findPreference(key);
			// Every value offered is one the screens can parse.
			for (CharSequence value : colour.getEntryValues()) {
				Color.parseColor(value.toString());
			}
		}
		ListPreference unit = (ListPreference) preferences.findPreference("temperatureUnit");
		assertEquals("[C, F]", Arrays.toString(unit.getEntryValues()));

		// Home goes back to the screen that opened it.
		assertTrue(shadowOf(preferences).clickMenuItem(android.R.id.home));
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void homeShowsPreferredColoursAndFahrenheit() throws Exception {
		Screens.app();
		ActivityController<MeteoActivity> controller = Robolectric.buildActivity(MeteoActivity.class).setup();
		MeteoActivity home = controller.get();
		Screens.waitForText(home, R.id.day4);
		String celsius = Screens.text(home, R.id.temperature);
		String high = Screens.text(home, R.id.highTemp1);

		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("backgroundColor", "#424242")
				.putString("textColor", "#B71C1C").putString("temperatureUnit", "F").commit();
		// Back from the preferences screen.
		controller.pause().resume();

		int c = Integer.parseInt(celsius.substring(0, celsius.indexOf('°')));
		assertEquals(Math.round(c * 9f / 5f + 32) + "°F", Screens.text(home, R.id.temperature));
		int h = Integer.parseInt(high.substring(0, high.indexOf('°')));
		assertEquals(Math.round(h * 9f / 5f + 32) + "°", Screens.text(home, R.id.highTemp1));
		for (int id : new int[] {R.id.city, R.id.temperature, R.id.day1, R.id.lowTemp4}) {
			assertEquals(Color.parseColor("#B71C1C"), ((TextView) home.findViewById(id)).getCurrentTextColor());
		}
		assertEquals(Color.parseColor("#424242"), ((ColorDrawable) home.findViewById(R.id.mainMeteo).getBackground()).getColor());
	}
}
