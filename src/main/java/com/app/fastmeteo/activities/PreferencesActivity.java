/*
 * Shows the settings screen built from the preferences resource, with an up arrow in the action
 * bar. The values it edits are stored in the default shared preferences, where Util and the model
 * read the colours and the temperature unit.
 */
package com.app.fastmeteo.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.app.fastmeteo.R;

/**
 * The colours and the temperature unit, kept under the keys that Util and the model read.
 */
public class PreferencesActivity extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the action bar is built with it.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opened from the home screen and from the hub: home goes back to the one that opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
