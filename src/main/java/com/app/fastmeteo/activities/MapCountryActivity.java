/*
 * Shows a country map with weather for a fixed set of cities, plus a popup dialog for one city. On
 * the first resume, the map drawable, city array and title ids are read from the launching intent
 * and handed to MapCountryView, whose loadMeteoForCities is then called. The same ids are saved
 * and restored across recreation, so later resumes skip that load. displayMeteo stores a city's
 * Meteo and opens a reused dialog that onPrepareDialog fills in. The dialog's details button
 * starts MeteoActivity with the stored Meteo.
 */
package com.app.fastmeteo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.app.fastmeteo.R;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.ForecastConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;
import com.app.fastmeteo.views.MapCountryView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.List;

public class MapCountryActivity extends SherlockActivity {
	
	/**
	 * Id for showDialog; onCreateDialog builds this dialog once and onPrepareDialog refills it on
	 * each display.
	 */
	public static final int DIALOG_CITY_ID = 818818;
	/**
	 * -1 means not yet set; configureMapCountryView reads the intent only while all three ids are
	 * -1 and cities is null.
	 */
	private int drawableCountryId = -1;
	private int arrayCountryId = -1;
	private int nameCountryId = -1;
	private MapCountryView mapCountryView;
	private ProgressBar progressBar;
	/**
	 * City names from the array resource arrayCountryId, saved in instance state so the lookup is
	 * not repeated after recreation.
	 */
	private String[] cities;
	/**
	 * Last Meteo passed to displayMeteo; the details button reads it and onSaveInstanceState saves
	 * it.
	 */
	private Meteo meteo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    setContentView(R.layout.map_country);
	    setupViews();
	    // Must come after setupViews, which assigns mapCountryView.
	    mapCountryView.setMapCountryActivity(this);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; after recreation, onRestoreInstanceState has already run, so the
		// restored ids are in place before the check inside.
		configureMapCountryView();
		EasyTracker.getInstance().setContext(this);
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	
	private void configureMapCountryView(){
		boolean needToLoadCities = false;
		// True only on a fresh start; after a restore the saved values are present, so weather is
		// not fetched again and the progress bar is just hidden.
		if (drawableCountryId == -1 && arrayCountryId == -1 && nameCountryId == -1 && cities == null){
			Intent intent = getIntent();
			// Missing extras fall back to the France map, city array and title.
			drawableCountryId = intent.getIntExtra("countryDrawable", R.drawable.map_france);
			arrayCountryId = intent.getIntExtra("arrayCountry", R.array.france);
			nameCountryId = intent.getIntExtra("nameCountry", R.string.map_france);
			cities = getResources().getStringArray(arrayCountryId);
			needToLoadCities = true;
		}
		// The int overload of setTitle treats the value as a string resource id.
		this.setTitle(nameCountryId);
		mapCountryView.setCountryDrawable(drawableCountryId);
		mapCountryView.setCities(cities);
		if (needToLoadCities){
			mapCountryView.loadMeteoForCities();
		}else{
			this.getProgressBar().setVisibility(View.GONE);
		}
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.map_country_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the action bar.
            Intent parentActivityIntent = new Intent(this, WorldMeteoActivity.class);
            if (NavUtils.shouldUpRecreateTask(this, parentActivityIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.from(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntent(parentActivityIntent)
                        // Navigate up to the closest parent
                        .startActivities();
                finish();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
            	NavUtils.navigateUpTo(this, parentActivityIntent);
            }
            return true;
	    case R.id.showMeteoCountry:
	    	mapCountryView.showMeteo();
	    	// Each display option switches the view first, then logs a menu_click event with its
	    	// own label.
	    	EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "show_meteo", 0L);
	        return true;
	    case R.id.showWindCountry:
	    	mapCountryView.showWind();
	    	EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "show_wind", 0L);
	        return true;
	    case R.id.showTempCountry:
	    	mapCountryView.showTemp();
	    	EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "show_temp", 0L);
	    	return true;
	    case R.id.refreshMapCountry:
	    	// Refresh reloads every city unconditionally, unlike configureMapCountryView, which
	    	// loads only on a fresh start.
	    	mapCountryView.loadMeteoForCities();
	    	EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "refresh_country_", 0L);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_CITY_ID yields null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CITY_ID:
			dialog = createCityDialog();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// args is the Bundle built by displayMeteo; the dialog is filled only when it carries a
		// Meteo with current conditions, otherwise it keeps whatever it showed before.
		Meteo localMeteo = (Meteo) args.getSerializable("meteo");
		if (id == DIALOG_CITY_ID && localMeteo != null && localMeteo.getCurrentConditions() != null){
			AlertDialog alertDialog = (AlertDialog) dialog;
			CurrentConditions currentConditions = localMeteo.getCurrentConditions();
			Context applicationContext = this.getApplicationContext();
			// Colours are stored as strings in preferences and parsed with Color.parseColor.
			HashMap<String, String> colors = Util.getColorsFromPreferences(applicationContext);
			int textColor = Color.parseColor(colors.get("textColor"));
			int secondTextColor = Color.parseColor(colors.get("secondTextColor"));
			TextView day = (TextView) alertDialog.findViewById(R.id.day);
			day.setText(currentConditions.getDayOfWeekLong());
			day.setTextColor(textColor);
			String icon = currentConditions.getIcon();
			String temp = currentConditions.getTemperatureInPreferredUnit(applicationContext);
			String condition = currentConditions.getCondition();
			
			// Fall back on the first forecast when current conditions are incomplete
			if (icon == null || "".equals(icon) || temp == null || temp.length() < 2 || condition == null || "".equals(condition)){
				List<ForecastConditions> forecastConditionses = localMeteo.getForecastConditionses();
				// The first forecast is used when the list holds one entry or more. Each field is
				// replaced only if it was missing.
				if (forecastConditionses != null && forecastConditionses.size() > 0){
					ForecastConditions forecastConditions = forecastConditionses.get(0);
					if (icon == null || "".equals(icon)){
						icon = forecastConditions.getIcon();
					}
					if (temp == null || temp.length() < 2){
						// The fallback temperature is the forecast's high, not a current reading.
						temp = forecastConditions.getHighTemperatureInPreferredUnit(applicationContext);
					}
					if (condition == null || "".equals(condition)){
						condition = forecastConditions.getCondition();
					}
				}
			}
			ImageView image = (ImageView) alertDialog.findViewById(R.id.img);
			Integer iconId = UtilIcons.icon(icon);
			// The dialog is reused, so an unknown icon shows the not-available image rather than
			// the previous one.
			if (iconId != null){
				image.setImageResource(iconId);
			} else {
				image.setImageResource(R.drawable.na);
			}
			TextView temperature = (TextView) alertDialog.findViewById(R.id.temp);
			temperature.setText(temp);
			temperature.setTextColor(textColor);
			TextView conditionView = (TextView) alertDialog.findViewById(R.id.condition);
			conditionView.setText(condition + " ");
			conditionView.setTextColor(secondTextColor);
			TextView city = (TextView) alertDialog.findViewById(R.id.city);
			city.setText(localMeteo.getCity());
			city.setTextColor(textColor);
			Button showDetailsBut = (Button) alertDialog.findViewById(R.id.showDetails);
			// The listener is set on every prepare and reads the meteo field rather than
			// localMeteo; both hold the same Meteo when the dialog is opened through displayMeteo.
			showDetailsBut.setOnClickListener(showDetailsClickListener);
		}
	}
	
	/**
	 * Create the dialog for city information
	 */
	private Dialog createCityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialogLayout = factory.inflate(R.layout.city_meteo, (ViewGroup)findViewById(R.id.dialogLayoutRoot));
        builder.setView(dialogLayout);
		AlertDialog alert = builder.create();
		// Touching outside closes the dialog, but Android keeps the instance for the next
		// showDialog with this id.
		alert.setCanceledOnTouchOutside(true);
		return alert;
	}
	
	
	/**
	 * Setup the different views
	 */
	private void setupViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mapCountryView = (MapCountryView) findViewById(R.id.mapCountry);
	}
	
	
	/**
	 * @return The ProgressBar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	
	/**
	 * Display meteo
	 * @param meteo Meteo to display
	 */
	public void displayMeteo(Meteo meteo) {
		// Stored in the field so the details button and onSaveInstanceState can use it.
		this.meteo = meteo;
		Bundle b = new Bundle();
		b.putSerializable("meteo", meteo);
		// The Bundle reaches onPrepareDialog as args.
		showDialog(DIALOG_CITY_ID,b);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restoring these fields makes the following onResume skip the reload.
		this.meteo = (Meteo) savedInstanceState.getSerializable("meteo");
		drawableCountryId = savedInstanceState.getInt("countryDrawable");
		arrayCountryId = savedInstanceState.getInt("arrayCountry");
		nameCountryId = savedInstanceState.getInt("nameCountry");
		cities = savedInstanceState.getStringArray("cities");
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// All five values are saved so a recreated activity shows the same country and last city
		// without fetching again.
		outState.putInt("countryDrawable", drawableCountryId);
		outState.putInt("arrayCountry", arrayCountryId);
		outState.putInt("nameCountry", nameCountryId);
		outState.putStringArray("cities", cities);
		outState.putSerializable("meteo", this.meteo);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * OnClickListener for showing details
	 */
	private View.OnClickListener showDetailsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Does nothing until displayMeteo has stored a Meteo.
			if (meteo != null){
				Intent intent = new Intent(getApplicationContext(), MeteoActivity.class);
				intent.putExtra("meteo", meteo);
				intent.putExtra("loadMeteo", false);
				startActivity(intent);
			}
		}
	};
	
}
