/*
 * Shows a world map with weather for the cities in the user's saved list, and lets the user add
 * cities to it. onCreate and the refresh item read the saved list and pass it to MapWorldView for
 * loading. If Util.isLastUpdateOufOfDate reports lastUpdate as current, a WaitAsyncTask on the
 * progress bar runs instead. Adding a city stores it in the list and runs a
 * WorldMapCityMeteoLoader for that city only. publishMeteo forwards results to the view, and
 * displayMeteo opens MeteoActivity for one city.
 */
package com.app.fastmeteo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.app.fastmeteo.R;
import com.app.fastmeteo.loaders.WorldMapCityMeteoLoader;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.WaitAsyncTask;
import com.app.fastmeteo.views.MapWorldView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Date;

public class MapWorldActivity extends SherlockActivity {
	
	/**
	 * Id for showDialog; onCreateDialog builds the dialog once and Android reuses it afterwards.
	 */
	public static final int DIALOG_ADD_CITY_ID = 525252;
	private ArrayList<String> cities;
	private MapWorldView mapWorldView;
	private ProgressBar progressBar;
	/**
	 * Time the last full load was started; null until loadMeteos first starts one, and not kept
	 * across recreation.
	 */
	private Date lastUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.map_world);
	    setupViews();
	    mapWorldView.setMapWorldActivity(this);
	    // Loading starts once per creation; resuming does not reload, only the refresh item does.
	    loadMeteos();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	
	/**
	 * Launch Meteo loading
	 */
	private void loadMeteos(){
		// The list is re-read on each call, so cities added through the dialog are included in the
		// next refresh.
		cities = Util.getCitiesInList(getApplicationContext());
		if (cities != null && cities.size() > 0){
			// lastUpdate is reset only when a load is started, so a refresh while it is still
			// current takes the else branch.
			if (Util.isLastUpdateOufOfDate(lastUpdate)){
				mapWorldView.loadMeteos(cities);
				lastUpdate = new Date();
			}else{
				new WaitAsyncTask(progressBar, 1500L).execute();
			}
		}else{
			// With no saved cities nothing loads, so the bar is hidden here.
			progressBar.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Setup the different views
	 */
	private void setupViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mapWorldView = (MapWorldView) findViewById(R.id.mapWorld);
	}
	
	
	/**
	 * @return The ProgressBar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.map_world_menu, menu);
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
	    case R.id.addMenu:
	    	// Shows the add-city dialog, which onCreateDialog creates on first use.
	    	showDialog(DIALOG_ADD_CITY_ID);
	        return true;
	    case R.id.refreshMapWorld:
	    	// Refresh goes through the same out-of-date check as onCreate.
	    	loadMeteos();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ADD_CITY_ID:
			dialog = createAddCityDialog();
			break;
		}
		return dialog;
	}
	
	/**
	 * Create the dialog for adding city
	 */
	private Dialog createAddCityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.addcommentdialog, (ViewGroup)findViewById(R.id.dialogLayoutRoot));
		final AutoCompleteTextView commentText = (AutoCompleteTextView) textEntryView.findViewById(R.id.commentText);
		// Suggestions come from the world_cities array, but any typed text is accepted.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.world_cities));

		commentText.setAdapter(adapter);
        builder.setMessage(getString(R.string.create_city_title))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Input is trimmed, then capitalized; blank input adds nothing and just
                	   // closes the dialog.
                	   String newCity = Util.capitalize(commentText.getText().toString().trim());
                	   if (!"".equals(newCity)){
                		   Util.addCityInList(getApplicationContext(), newCity);
                		   // Clearing the field matters because the same dialog instance is shown
                		   // again next time.
                		   commentText.setText("");
                		   // Only the new city is fetched, instead of reloading the whole list.
                		   loadMeteoForCity(newCity);
                		   EasyTracker.getTracker().sendEvent("ui_action", "button_click", "add_city_map_world_" + newCity, 0L);
                	   }
                       dialog.cancel();
                   }
               })
               .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               })
               .setView(textEntryView);
        AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * Load Meteo for one city.
	 * @param city City to show meteo
	 */
	@SuppressLint("NewApi")
	private void loadMeteoForCity(String city){
		if (city != null){
			WorldMapCityMeteoLoader meteoLoader = new WorldMapCityMeteoLoader(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool
				// lets this load run alongside other tasks.
				meteoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, city);
			}else{
				meteoLoader.execute(city);
			}
		}
	}
	
	/**
	 * Show progress bar
	 */
	public void showProgressBar(){
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide progress bar
	 */
	public void hideProgressBar(){
		progressBar.setVisibility(View.GONE);
	}

	public void displayToastError(Exception result) {
	}
	
	/**
	 * Publish Meteos.
	 * @param results Meteos to publish
	 */
	public void publishMeteo(Meteo... results) {
		// An empty result set is ignored and not passed to the view.
		if (results.length > 0){
			mapWorldView.publishMeteo(results);
		}
	}
	
	/**
	 * Display the meteo
	 * @param meteo Meteo to display
	 */
	public void displayMeteo(Meteo meteo) {
		// A null Meteo opens nothing.
		if (meteo != null){
			Intent intent = new Intent(this, MeteoActivity.class);
			intent.putExtra("meteo", meteo);
			intent.putExtra("loadMeteo", false);
			startActivity(intent);
		}
	}
}
