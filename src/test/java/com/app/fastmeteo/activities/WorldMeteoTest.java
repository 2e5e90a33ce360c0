package com.app.fastmeteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.app.fastmeteo.R;
import com.app.fastmeteo.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 6 and 11: the world meteo hub and the action bar's up button of the sub-screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.RealDialogs.class)
public class WorldMeteoTest {

	@Test
	public void hubOpensListMapsAndPickedCountryOrContinent() throws Exception {
		Screens.app();
		WorldMeteoActivity hub = Robolectric.buildActivity(WorldMeteoActivity.class).setup().get();
		assertEquals(ListCitiesActivity.class.getName(), click(hub, R.id.listCities).getComponent().getClassName());
		assertEquals(MapWorldActivity.class.getName(), click(hub, R.id.worldMap).getComponent().getClassName());

		// Both pickers share one item listener: each pick must open the map of the list shown.
		checkPick(hub, R.id.countryMap, R.drawable.map_japan, R.array.japan, R.string.map_japan);
		checkPick(hub, R.id.continentMap, R.drawable.map_asia, R.array.asia, R.string.map_asia);
		checkPick(hub, R.id.countryMap, R.drawable.map_brazil, R.array.brazil, R.string.map_brazil);

		assertTrue(shadowOf(hub).clickMenuItem(R.id.preferences));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upGoesToParentScreen() throws Exception {
		Screens.app();
		checkUp(Robolectric.buildActivity(WorldMeteoActivity.class).setup().get(), MeteoActivity.class);
		checkUp(Robolectric.buildActivity(ListCitiesActivity.class).setup().get(), MeteoActivity.class);
		checkUp(Robolectric.buildActivity(MapWorldActivity.class).setup().get(), WorldMeteoActivity.class);
		MapCountryActivity country = Robolectric.buildActivity(MapCountryActivity.class).setup().get();
		Screens.waitGone(country.getProgressBar());
		checkUp(country, WorldMeteoActivity.class);
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void checkPick(WorldMeteoActivity hub, int button, int drawable, int array, int name) {
		assertEquals(null, click(hub, button));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		int position = 0;
		while (!hub.getString(name).equals(list.getAdapter().getItem(position))) {
			position++;
		}
		list.performItemClick(null, position, position);
		Intent map = shadowOf(hub).getNextStartedActivity();
		assertEquals(MapCountryActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(drawable, map.getIntExtra("countryDrawable", 0));
		assertEquals(array, map.getIntExtra("arrayCountry", 0));
		assertEquals(name, map.getIntExtra("nameCountry", 0));
	}

	private static void checkUp(Activity screen, Class<?> parent) {
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(parent.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
