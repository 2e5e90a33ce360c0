/*
 * Shows a hub screen whose four buttons open a cities list, a world map, or a selection dialog of
 * continents or countries, and then launch a map screen for the chosen entry. At creation the
 * views are bound. Two static tables of resource-id triples become maps keyed by each entry's
 * display name, so a name tapped in the dialog leads to its drawable, array and name ids. One list
 * dialog layout serves both selections: onPrepareDialog fills it and records in isCountryData
 * which array the tapped position refers to, and the item listener reads that flag. Colors from
 * preferences are re-applied on every resume, and the ad banner and analytics tracking follow the
 * activity's lifecycle calls.
 */
package com.app.fastmeteo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.app.fastmeteo.R;
import com.app.fastmeteo.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class WorldMeteoActivity extends SherlockActivity {
	/**
	 * Ids passed to showDialog. The framework calls onCreateDialog once per id and reuses that
	 * dialog, calling onPrepareDialog before each display. The two values must differ, since both
	 * are case labels in the same switches.
	 */
	public static final int DIALOG_LIST_CONTINENT_ID = 656565;
	public static final int DIALOG_LIST_COUNTRY_ID = 898989;
	
	//3 resources per country - map drawable, array of the country, and name of the country
	private static int[] resourcesForCountries = new int[] {
		R.drawable.map_france, R.array.france, R.string.map_france,
		R.drawable.map_germany, R.array.germany, R.string.map_germany,
		R.drawable.map_spain, R.array.spain, R.string.map_spain,
		R.drawable.map_italy, R.array.italy, R.string.map_italy,
		R.drawable.map_usa, R.array.usa, R.string.map_usa,
		R.drawable.map_russia, R.array.russia, R.string.map_russia,
		R.drawable.map_belgium, R.array.belgium, R.string.map_belgium,
		R.drawable.map_brazil, R.array.brazil, R.string.map_brazil,
		R.drawable.map_switzerland, R.array.switzerland, R.string.map_switzerland,
		R.drawable.map_united_kingdom, R.array.unitedKingdom, R.string.map_united_kingdom,
		R.drawable.map_india, R.array.india, R.string.map_india,
		R.drawable.map_ireland, R.array.ireland, R.string.map_ireland,
		R.drawable.map_hungary, R.array.hungary, R.string.map_hungary,
		R.drawable.map_austria, R.array.austria, R.string.map_austria,
		R.drawable.map_canada, R.array.canada, R.string.map_canada,
		R.drawable.map_china, R.array.china, R.string.map_china,
		R.drawable.map_greece, R.array.greece, R.string.map_greece,
		R.drawable.map_japan, R.array.japan, R.string.map_japan,
		R.drawable.map_netherland, R.array.netherland, R.string.map_netherland,
		R.drawable.map_romania, R.array.romania, R.string.map_romania,
		R.drawable.map_southkorea, R.array.southkorea, R.string.map_southkorea
	};
	
	//3 resources per continent - map drawable, array of the continent, and name of the continent
	private static int[] resourcesForContinents = new int[] {
		R.drawable.map_africa, R.array.africa, R.string.map_africa,
		R.drawable.map_asia, R.array.asia, R.string.map_asia,
		R.drawable.map_america, R.array.america, R.string.map_america,
		R.drawable.map_europa, R.array.europa, R.string.map_europa,
		R.drawable.map_oceania, R.array.oceania, R.string.map_oceania,
	};
	
	
    private View mainWorldMeteo;
    /**
     * The three arrays share one index order, as filled in setupViews: 0 is the cities list, 1 the
     * world map, 2 the continent map and 3 the country map.
     */
    private Button[] buttons = new Button[4];
    private TextView[] titleTextViews = new TextView[4];
    private TextView[] summaryTextViews = new TextView[4];
    
    /**
     * Null until a list dialog is first prepared; true means dialog positions index countries,
     * false means continents.
     */
    private Boolean isCountryData = null;
    private String[] countries;
    /**
     * Keyed by the text of each entry's name string resource; the value is the triple {map
     * drawable, array, name string} in table order.
     */
    private HashMap<String, Integer[]> countriesObjects;
    private String[] continents;
    private HashMap<String, Integer[]> continentsObjects;
    private AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies before the window and content view
		// are built.
		setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.world_meteo);
       
        //Init the banner
        adView = (AdView)findViewById(R.id.adView);

        // Initiate a generic request to load it with an ad
      AdRequest adRequest = new AdRequest.Builder().build();
        // Load the adView with the ad request.
      adView.loadAd(adRequest);
        // Runs after setContentView because every lookup in setupViews needs the inflated layout.
        setupViews();
        
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		 // Done on every resume, not only at creation, so colors changed in PreferencesActivity
		 // show once the user returns.
		 applyColorsFromPrefs();
		 //Init GA
	     EasyTracker.getInstance().setContext(this);
	}


	@Override
	protected void onStart() {
		super.onStart();
		 //Start GA
	     EasyTracker.getInstance().activityStart(this); 
	}
	

	@Override
	protected void onStop() {
		 super.onStop();
		  //Stop GA
	     EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onPause() {
		// The banner is paused before the superclass pause, mirroring onResume, where it resumes
		// after it.
		adView.pause();
		super.onPause();
	}
	
	
	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
	  // Destroy the AdView.
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.world_meteo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	 boolean result = true;
    	 Intent i;
        switch (item.getItemId()) {
        case android.R.id.home :
            i = new Intent(this, MeteoActivity.class);

            // True when this activity runs in a task that is not the app's own. Then a new task is
            // built with MeteoActivity as its root and this activity is finished; otherwise the
            // existing back stack is unwound to MeteoActivity.
            if (NavUtils.shouldUpRecreateTask(this, i)) {
            	TaskStackBuilder.from(this).addNextIntent(i).startActivities();
            	finish();
            } else {
            	NavUtils.navigateUpTo(this, i);
            }
            break;
        case R.id.preferences:
        	i = new Intent(this, PreferencesActivity.class);
            // Analytics event arguments are category, action, label and value; the value is not
            // used here and is sent as 0.
            EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "prefs", 0L);
            startActivity(i);
            break;
        default:
        	result =  super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * Apply colors selected by user.
     */
    private void applyColorsFromPrefs() {
    	
    	final HashMap<String, String> mapColors = Util.getColorsFromPreferences(getApplicationContext());
    	
    	//Set the background color from preferences
    	mainWorldMeteo.setBackgroundColor(Color.parseColor(mapColors.get("backgroundColor")));
        
        //Set the main text color from preferences
    	int mainTextColor = Color.parseColor(mapColors.get("textColor"));
    	// Null entries are skipped, since findViewById returns null for an id absent from the
    	// layout.
    	for (TextView textView  : summaryTextViews) {
    		if (textView !=null) {
    		    textView.setTextColor(mainTextColor);
    		}
    	}
    	
        //Set the second text color from preferences
    	int secondTextColor = Color.parseColor(mapColors.get("secondTextColor"));
    	for (TextView textView  : titleTextViews) {
    		textView.setTextColor(secondTextColor);
    	}
    	

    }
    
    /**
     * Setup the views.
     */
    private void setupViews() {
    	 mainWorldMeteo = findViewById(R.id.mainWorldMeteo);
    	 
    	 titleTextViews[0] = ((TextView)findViewById(R.id.txtCitiesList));
    	 titleTextViews[1] = ((TextView)findViewById(R.id.txtWorldMap));
    	 titleTextViews[2] = ((TextView)findViewById(R.id.txtContinentMap));
    	 titleTextViews[3] = ((TextView)findViewById(R.id.txtCountryMap));
    	 
    	 summaryTextViews[0] = ((TextView)findViewById(R.id.summaryCitiesList));
    	 summaryTextViews[1] = ((TextView)findViewById(R.id.summaryWorldMap));
    	 summaryTextViews[2] = ((TextView)findViewById(R.id.summaryContinentMap));
    	 summaryTextViews[3] = ((TextView)findViewById(R.id.summaryCountryMap));
    	 
    	 buttons[0] = (Button)findViewById(R.id.listCities);
    	 buttons[1] = (Button)findViewById(R.id.worldMap);
    	 buttons[2] = (Button)findViewById(R.id.continentMap);
    	 buttons[3] = (Button)findViewById(R.id.countryMap);
    	 
    	 // All four buttons share one listener, which tells them apart by view id.
    	 for (int i=0; i<buttons.length; i++) {
    		 buttons[i].setOnClickListener(buttonsClickListener);
    	 }
    	 
    	 //Retrieve the countries
		 countries = getResources().getStringArray(R.array.countries);
		 
		 //Retrieve the continents
		 continents = getResources().getStringArray(R.array.continents);
		 
		 //Map each country/continent name to its map drawable, array and name resources
		 configureCountriesObjects();
		 configureContinentsObjects();
		 
    }
    
    /**
     * Method for init countriesObjects
     */
    private void configureCountriesObjects() {
    	countriesObjects = new HashMap<String, Integer[]>();
    	// Steps three at a time, so the table length must be a multiple of 3 or i+2 runs past the
    	// end. Example: i=0 puts the key getString(R.string.map_france) with {map_france drawable,
    	// france array, map_france string}; i=3 does the same for Germany. A repeated name text
    	// overwrites the earlier entry. Names in R.array.countries must match these strings
    	// exactly for displayMapForCountry to find an entry.
    	for (int i=0; i<resourcesForCountries.length; i=i+3) {
    	    countriesObjects.put(
    	    		  getResources().getString(resourcesForCountries[i+2]),
    	    		  new Integer[] {
    	    		     resourcesForCountries[i],
    	    		     resourcesForCountries[i+1],
    	    		     resourcesForCountries[i+2],
    	    	       }
    	    		);
    	}
		 
	}
    
	/**
     * Method for init continentsObjects
     */
    private void configureContinentsObjects() {
    	continentsObjects = new HashMap<String, Integer[]>();
    	// Same triple walk as the country table, over the five continents. Names in
    	// R.array.continents must match these name strings exactly for displayMapForContinent to
    	// find an entry.
    	for (int i=0; i<resourcesForContinents.length; i=i+3) {
    	    continentsObjects.put(
    	    		  getResources().getString(resourcesForContinents[i+2]),
    	    		  new Integer[] {
    	    		     resourcesForContinents[i],
    	    		     resourcesForContinents[i+1],
    	    		     resourcesForContinents[i+2]
    	    	       }
    	    		);
    	}
		 
	}
    
    
    
    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i;
			// The list and world map buttons start their activities directly. The continent and
			// country buttons only open a dialog, and the map launch happens later from
			// listItemClickListener.
			switch (v.getId()) {
			case R.id.listCities:
				i = new Intent(getApplicationContext(), ListCitiesActivity.class);
				EasyTracker.getTracker().sendEvent("ui_action", "button_click", "list_cities", 0L);
				startActivity(i);
				break;
			case R.id.worldMap:
				i = new Intent(getApplicationContext(), MapWorldActivity.class);
				EasyTracker.getTracker().sendEvent("ui_action", "button_click", "world_map", 0L);
				startActivity(i);
				break;
			case R.id.continentMap:
				showDialog(DIALOG_LIST_CONTINENT_ID);
				break;
			case R.id.countryMap:
				showDialog(DIALOG_LIST_COUNTRY_ID);
				break;
			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * The adapter and title are left empty here. onPrepareDialog fills them each time the dialog
	 * is shown, since the same layout serves both ids.
	 */
	private Dialog createListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogLayout = inflater.inflate(R.layout.select_element, (ViewGroup)findViewById(R.id.dialogLayoutRoot));
		
		ListView list = (ListView) dialogLayout.findViewById(R.id.list);
		list.setOnItemClickListener(listItemClickListener);
		
		AlertDialog alert = builder.setView(dialogLayout).create();
		return alert;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		String[] values = null;
		// -1 marks an unknown id; with values still null, both the adapter and the title setup
		// below are skipped.
		int titleId = -1;
		switch(id) {
		case DIALOG_LIST_CONTINENT_ID :
			values = continents;
			titleId = R.string.choose_continent;
			// Set here, just before the list appears, so the click listener indexes the same array
			// this adapter shows.
			isCountryData = false;
			break;
		case DIALOG_LIST_COUNTRY_ID : 
			values = countries;
			titleId = R.string.choose_country;
			isCountryData = true;
			break;
		default : 
				break;
		}
		
		if (values != null && titleId != -1) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			ListView list = (ListView) alertDialog.findViewById(R.id.list);
			// A new adapter is made on every preparation, so the list always matches the array for
			// this id.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);
			list.setAdapter(adapter);
			
			
			TextView title = (TextView) alertDialog.findViewById(R.id.titleSelectElement);
			title.setText(titleId);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
	    switch(id) {
	    case DIALOG_LIST_CONTINENT_ID : 
	    // Both ids fall through to the same builder, so each id gets its own cached dialog
	    // instance; any other id returns null.
	    case DIALOG_LIST_COUNTRY_ID :
		   result = createListDialog();
		break;
	    default:
		break;
        }
		
	   return result;
	}
	
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Boolean.TRUE.equals handles the initial null without unboxing and treats it like
			// false, taking the continent branch.
			if (Boolean.TRUE.equals(isCountryData)) {
				// Ignores a position past the array. For example, tapping position 2 in the
				// country dialog passes countries[2] to displayMapForCountry.
				if (position < countries.length) {
					displayMapForCountry(countries[position]);
				}
				
			} else {
				if (position < continents.length) {
				    displayMapForContinent(continents[position]);
				}
			}
			
		}
	};
	
	
	private void displayMapForCountry(String selectedCountry) {
		if (selectedCountry != null) {
			 Integer[] countryObject = countriesObjects.get(selectedCountry);
			 // The label is "country_" followed by the text of the entry's name string, such as
			 // the text of R.string.map_france.
			 EasyTracker.getTracker().sendEvent("ui_action", "button_click", "country_" + getString(countryObject[2]), 0L);
			 displayMapActivity(countryObject);
		}
	}

	
	private void displayMapForContinent(String selectedContinent) {
		if (selectedContinent != null) {
			 Integer[] continentObject = continentsObjects.get(selectedContinent);
			 EasyTracker.getTracker().sendEvent("ui_action", "button_click", "continent_" + getString(continentObject[2]), 0L);
			 displayMapActivity(continentObject);
		}
	}

	/**
	 * Shared by countries and continents. The triple order {drawable, array, name} becomes the
	 * extras read by MapCountryActivity, so continents also travel under the "country" keys.
	 */
	private void displayMapActivity(Integer[] object) {

	  if (object != null) {
    	 Intent i = new Intent(this, MapCountryActivity.class);
		 // Integer elements match putExtra's Serializable overload, so the extras hold Integer
		 // objects rather than int values.
		 i.putExtra("countryDrawable", object[0]);
		 i.putExtra("arrayCountry", object[1]);
		 i.putExtra("nameCountry", object[2]);
	     startActivity(i);	
	  }
     
	}

}
