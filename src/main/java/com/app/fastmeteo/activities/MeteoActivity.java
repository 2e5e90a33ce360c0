/*
 * Shows the current weather and a four-day forecast for one city, and lets the user refresh it,
 * follow the device position, or open a per-day detail dialog. The shared meteo field drives
 * everything: onResume displays it if it is fresh, reloads the same city by coordinates if it is
 * stale, and otherwise starts from the last known device location. Loader tasks receive this
 * activity, and its public methods (showProgressBar, hideProgressBar, displayMeteo,
 * displayLocationFailed, displayToastError) are the callbacks they can use. A position refresh
 * arms a fifteen-second Timer and a one-shot LocationListener: the first fix cancels the timer and
 * loads the weather, while timer expiry removes the listener and posts a failure toast through a
 * Handler.
 */
package com.app.fastmeteo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.app.fastmeteo.R;
import com.app.fastmeteo.loaders.CityMeteoLoader;
import com.app.fastmeteo.loaders.MeteoHomeLoader;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.ForecastConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;
import com.app.fastmeteo.util.WaitAsyncTask;
import com.app.fastmeteo.util.sun.GeoLocation;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ssaurel.apprate.AppRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity showing meteo information.
 * 
 */
public class MeteoActivity extends SherlockActivity {
	/**
	 * Passed to showDialog; onCreateDialog builds this dialog once, and onPrepareDialog fills it
	 * for the day index stored under DAY_ID in the args bundle.
	 */
	public static final int DIALOG_FORECAST_ID = 181818;
	public static final String DAY_ID = "dayId";
	/**
	 * Delay in milliseconds for Timer.schedule, so a position request gives up after 15 seconds.
	 */
	private static final long LOCATION_UPDATE_LIMIT = 15000;
	
	/**
	 * Two slots per forecast day, with the high temperature at the even index and the low one at
	 * the odd index right after it.
	 */
	private TextView[] temps = new TextView[8];
	private TextView[] days = new TextView[4];
	private ImageView[] imgs = new ImageView[4];
	/**
	 * Clickable day containers; the click listener maps their view ids to day indexes 0 to 3.
	 */
	private View[] daysLayout = new View[4];
	private TextView cityTxt, tempTxt, humidityTxt, windTxt, conditionTxt, sunHoursTxt;
	private ImageView img, sunHoursImg;
	private ProgressBar progressBar;
	private LocationManager locationManager;
	private Criteria providerCriteria;
	private LocationListener fastMeteoLocationListener = new FastMeteoLocationListener();
	/**
	 * Set by displayMeteo only when the data has current conditions, and also taken from saved
	 * state or the launching intent; menus, dialogs and clicks all read it.
	 */
	private Meteo meteo = null;
	private View mainMeteo;
	
	//Static meteo icons
	private ImageView[] staticImages = new ImageView[3];
	
	//Views color
	private ArrayList<TextView> meteoViewsMainColor = new ArrayList<TextView>();
	/**
	 * Both color lists are filled once in setupViews and recolored from preferences on every
	 * resume.
	 */
	private ArrayList<TextView> meteoViewsSecondColor = new ArrayList<TextView>();
	
	//Timer for location
	private Timer timerForLocation;
	/**
	 * Replaced on each position request; cancelled by the first location fix or when no provider
	 * exists.
	 */
	private TimerTask timerTaskForLocation;
	
	/**
	 * Defaults to true, is overridden by the "loadMeteo" intent extra in onCreate, is cleared when
	 * state is restored, and is set back to true in onResume.
	 */
	private boolean loadMeteo = true;
	
	//Ads
	private AdView adView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before setContentView, so the inflated views pick it up.
    	setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meteo);
        
        // Ads
        adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
        
        // setupViews needs the layout from setContentView, and the location manager must exist
        // before onResume may ask it for a provider.
        setupViews();
        installLocationManager();
        
        // The current field value is used as the default when the intent carries no such extra.
        loadMeteo = getIntent().getBooleanExtra("loadMeteo", loadMeteo);
    }
    
	@SuppressLint("NewApi")
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	//Resume adView
    	adView.resume();
    	
    	//Apply user color from preferences
    	applyColorsFromPrefs();

    	// onRestoreInstanceState runs before onResume, so restored state wins and the intent extra
    	// is consulted only when nothing was restored.
    	if (meteo == null) {
    		meteo = (Meteo)getIntent().getSerializableExtra("meteo");
    	}
    	
    	// Three outcomes: no data goes to location lookup, stale or force-refreshed data reloads
    	// the same city, and fresh data is displayed at once.
    	if (meteo == null || (meteo.isOutOfDate() || Util.FORCE_REFRESH_CACHE)) {
    		// Inside the outer branch, this is true exactly when meteo is non-null, because a null
    		// meteo reached the outer branch only by being null.
    		if (meteo != null && (Util.FORCE_REFRESH_CACHE || meteo.isOutOfDate())) {
    			//Reload out-of-date meteo
    			CityMeteoLoader loader = new CityMeteoLoader(this);
    			// From Honeycomb on, execute() runs tasks one after another, so the thread pool
    			// executor is chosen to let this loader run alongside other tasks.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GeoLocation(meteo.getCity(), meteo.getLatitude(), meteo.getLongitude()));
    			}
    			else {
        			loader.execute(new GeoLocation(meteo.getCity(), meteo.getLatitude(), meteo.getLongitude()));
    			}
    		}
    		else {
    			// Only reached when there is no meteo at all.
    			loadLocationFromLastKnown();
    		}
    	}
    	else {
    		// Cached and still valid data needs no loader, so the progress bar is hidden before
    		// the data is drawn.
    		hideProgressBar();
    		displayMeteo(meteo);
    	}
    	
    	loadMeteo = true;
    	
    	//AppRate dialog
        // init AppRate dialog (default values)
        AppRate appRate = new AppRate(this);
        
        //Init with no days + 5 start launch
        appRate.setMinDaysUntilPrompt(0).setMinLaunchesUntilPrompt(5).setShowIfAppHasCrashed(false)
        		.setTitle(getString(R.string.rate_title)).setMsg(getString(R.string.rate_msg)).setNo(getString(R.string.rate_no))
        		.setLater(getString(R.string.rate_later)).setYes(getString(R.string.rate_yes)).init();
        
        //GA
		EasyTracker.getInstance().setContext(this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Paired with activityStop in onStop, so the analytics session follows the visible
    	// lifetime.
    	EasyTracker.getInstance().activityStart(this);

		// isFirstRun defaults to true, so the notice is shown on every start until the flag is
		// written.
		final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
		boolean isFirstRun = settings.getBoolean("isFirstRun", true);
		if (isFirstRun) {
			new AlertDialog.Builder(this).setTitle(R.string.title_cookies).setMessage(R.string.msg_cookies).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is written only from the OK button; dismissing the dialog any other
					// way leaves it true, and the notice appears again on the next start.
					settings.edit().putBoolean("isFirstRun", false).commit();
				}
			}).show();
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    protected void onPause() {
    	// The ad is paused before the superclass call, mirroring onResume where it is resumed
    	// after it.
    	adView.pause();
    	super.onPause();
    	// Stops any pending position request while the activity is not in the foreground.
    	removeLocationManager();
    }
    
    @Override
    protected void onDestroy() {
    	adView.destroy();
    	super.onDestroy();
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.meteo_menu, menu);
      return true;
    }
    
    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items not matched by the switch fall through to the superclass.
    	boolean handled = false;
    	
    	switch (item.getItemId()) {
        	case R.id.worldMeteo: 
        		//Launch activity
        		Intent toWorldMeteoActivity = new Intent(this, WorldMeteoActivity.class);
        		EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "world_meteo", 0L);
        		startActivity(toWorldMeteoActivity);
        		handled = true;
        		break;
        	case R.id.refreshPosition:
        		//Reload your position
    			//Schedule a timer to stop location detection after LOCATION_UPDATE_LIMIT
    			scheduleTimerForLocation();
        		
            	// Zero minimum time and distance ask for the first available fix; the listener
            	// unregisters itself after that one fix.
            	String bestProvider = Util.getBestProviderForLocation(locationManager, providerCriteria, true);
            	if (bestProvider != null) {
            		locationManager.requestLocationUpdates(bestProvider, 0, 0, fastMeteoLocationListener);
            	}
            	else {
            		// The timer was armed before the provider check, so it is cancelled here to
            		// avoid a second failure toast 15 seconds later.
            		cancelTimerForLocation();
            		displayLocationFailed();
            	}
        		EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "refresh_position", 0L);
        		handled = true;
        		break;
        	case R.id.refreshCity:
        		//Reload only current city
        		if (meteo != null) {
        			// Stale data triggers a real reload by coordinates; fresh data only gets a
        			// 1500 ms progress display and the meteo field is left unchanged.
        			if (meteo.isOutOfDate()) {
        				//Refresh current city meteo
        				CityMeteoLoader loader = new CityMeteoLoader(this);
        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GeoLocation(meteo.getCity(), meteo.getLatitude(), meteo.getLongitude()));
        				}
        				else {
        					loader.execute(new GeoLocation(meteo.getCity(), meteo.getLatitude(), meteo.getLongitude()));
        				}
        			}
        			else {
        				//Simulate refresh meteo
        				WaitAsyncTask task = new WaitAsyncTask(progressBar, 1500);
        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        				}
        				else {
        					task.execute();
        				}
        			}
        		}
        		// The event is sent even when there is no meteo and nothing was refreshed.
        		EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "refresh_city", 0L);
        		handled = true;
        		break;
        	case R.id.returnCurrentCity:
        		//Returns to the current city (according if it is known)
        		GeoLocation currentCity = Util.getLastKnownCity(getApplicationContext());
        		// Loads the last known city from Util whatever the meteo currently shown.
        		CityMeteoLoader loader = new CityMeteoLoader(this);
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentCity);
        		}
        		else {
        			loader.execute(currentCity);
        		}
        		EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "refresh_current_city", 0L);
        		handled = true;
        		break;
        	case R.id.preferences:
        		//Launch settings
        		Intent toPreferencesActivity = new Intent(this, PreferencesActivity.class);
        		EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "prefs", 0L);
        		startActivity(toPreferencesActivity);
        		handled = true;
        		break;
        	case R.id.about:
        		showAbout();
        		handled = true;
        		break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    
    /**
     * Setup static views of this activity.
     */
    private void setupViews() {
        // Each forecast day gets a high and low pair, in the same order that displayMeteo writes
        // them.
        temps[0] = (TextView)findViewById(R.id.highTemp1);
        temps[1] = (TextView)findViewById(R.id.lowTemp1);
        temps[2] = (TextView)findViewById(R.id.highTemp2);
        temps[3] = (TextView)findViewById(R.id.lowTemp2);
        
        temps[4] = (TextView)findViewById(R.id.highTemp3);
        temps[5] = (TextView)findViewById(R.id.lowTemp3);
        temps[6] = (TextView)findViewById(R.id.highTemp4);
        temps[7] = (TextView)findViewById(R.id.lowTemp4);
        // All eight temperature views take the main text color.
        for (TextView temp : temps) {
        	meteoViewsMainColor.add(temp);
        }
        
        days[0] = (TextView)findViewById(R.id.day1);
        days[1] = (TextView)findViewById(R.id.day2);
        days[2] = (TextView)findViewById(R.id.day3);
        days[3] = (TextView)findViewById(R.id.day4);
        for (TextView day : days) {
        	meteoViewsMainColor.add(day);
        }
        
        daysLayout[0] = findViewById(R.id.day1Layout);
        daysLayout[1] = findViewById(R.id.day2Layout);
        daysLayout[2] = findViewById(R.id.day3Layout);
        daysLayout[3] = findViewById(R.id.day4Layout);
        for (View dayLayout : daysLayout) {
        	// One shared listener serves all four days and tells them apart by view id.
        	dayLayout.setOnClickListener(daysLayoutClickListener);
        }
        
        imgs[0] = (ImageView)findViewById(R.id.img1);
        imgs[1] = (ImageView)findViewById(R.id.img2);
        imgs[2] = (ImageView)findViewById(R.id.img3);
        imgs[3] = (ImageView)findViewById(R.id.img4);
        
        tempTxt = (TextView)findViewById(R.id.temperature);
        meteoViewsMainColor.add(tempTxt);
        
        humidityTxt = (TextView)findViewById(R.id.humidity);
        meteoViewsMainColor.add(humidityTxt);
        
        img = (ImageView)findViewById(R.id.img);
        cityTxt = (TextView)findViewById(R.id.city);
        meteoViewsMainColor.add(cityTxt);
        
        windTxt = (TextView)findViewById(R.id.wind);
        meteoViewsMainColor.add(windTxt);
        
        conditionTxt = (TextView)findViewById(R.id.condition);
        meteoViewsSecondColor.add(conditionTxt);
        
        sunHoursTxt = (TextView)findViewById(R.id.sunHours);
        meteoViewsMainColor.add(sunHoursTxt);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        
        staticImages[0] = (ImageView)findViewById(R.id.thermoImg);
        staticImages[1] = (ImageView)findViewById(R.id.humidityImg);
        staticImages[2] = (ImageView)findViewById(R.id.windImg);
        
        sunHoursImg = (ImageView)findViewById(R.id.sunHoursImg);
        
        mainMeteo = findViewById(R.id.mainMeteo);
    }
    
    /**
     * Installs {@link LocationManager} and chooses a provider.
     */
    private void installLocationManager() {
    	// Get location info and display it
    	locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

    	// Choose best provider
    	providerCriteria = new Criteria();
    	// Fine accuracy is the criterion later given to Util.getBestProviderForLocation.
    	providerCriteria.setAccuracy(Criteria.ACCURACY_FINE);
    }
    
    /**
     * Loads the location from the last known position.
     */
    private void loadLocationFromLastKnown() {
    	Location location = null;
    	
    	// With no provider the location stays null, which makes loadMeteoForLocation fall back to
    	// the last known city.
    	String bestProvider = Util.getBestProviderForLocation(locationManager, providerCriteria, true);
    	if (bestProvider != null) {
    		// getLastKnownLocation may return null, which takes the same fallback path.
    		location = locationManager.getLastKnownLocation(bestProvider);
    	}

    	loadMeteoForLocation(location);
    }
    
    /**
     * Removes the {@link LocationManager} for stopping location detection.
     */
    private void removeLocationManager() {
    	// Guards calls made before installLocationManager has run.
    	if (locationManager != null) {
    		locationManager.removeUpdates(fastMeteoLocationListener);
    	}
    }
    
    /**
     * Loads the meteo information for the given {@link Location}.
     * If {@link Location} is <code>null</code>,
     * so the last known city will be loaded.
     */
    @SuppressLint("NewApi")
    private void loadMeteoForLocation(Location location) {
    	//Start new Asynctask for getting meteo information
    	if (location != null) {
    		// A real position goes to MeteoHomeLoader with the Location itself, while the fallback
    		// path uses CityMeteoLoader with a GeoLocation.
    		MeteoHomeLoader loader = new MeteoHomeLoader(this);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    		}
    		else {
	    		loader.execute(location);
    		}
    	}
    	else {
    		//Get last known city
    		GeoLocation defaultCity = Util.getLastKnownCity(getApplicationContext());
    		
    		//Load meteo for that city
    		CityMeteoLoader loader = new CityMeteoLoader(this);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, defaultCity);
    		}
    		else {
        		loader.execute(defaultCity);
    		}
    	}
    }
    
    /**
     * Shows the meteo progress bar.
     */
    public void showProgressBar() {
    	progressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the meteo progress bar.
     */
    public void hideProgressBar() {
    	// GONE also frees the space the bar took in the layout, unlike INVISIBLE.
    	progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Error callback; errors are ignored.
     */
    public void displayToastError(Exception e) {
    }
    
    /**
     * Display error for locations.
     */
    public void displayLocationFailed() {
		// The application context is used, so the toast does not depend on this activity's window.
		Toast.makeText(getApplicationContext(), getString(R.string.location_failed), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Scheduled a timer of {@link #LOCATION_UPDATE_LIMIT} for stopping location detection.
     */
	private void scheduleTimerForLocation() {
		// A fresh Timer is made for every request, because a cancelled Timer cannot schedule tasks
		// again. The previous request's Timer is cancelled first, so only the latest one reports.
		if (timerForLocation != null) {
			// Cancelling the previous Timer stops its background thread and its pending task, so
			// an older request cannot report a failure.
			timerForLocation.cancel();
		}
		timerForLocation = new Timer();
		// The Handler is created on the calling thread, the UI thread for menu clicks, so its
		// messages are handled there even though the task runs on the Timer's thread.
		timerTaskForLocation = new TimerTaskForLocation(new TimerHandler(this));
		timerForLocation.schedule(timerTaskForLocation, LOCATION_UPDATE_LIMIT);
	}
	
	/**
	 * Cancels the timer for location detection.
	 */
	private void cancelTimerForLocation() {
		// Cancelling also discards the scheduled task, so no failure message is sent.
		timerForLocation.cancel();
	}
    
    /**
     * Displays meteo information from an {@link Meteo} object.
     * The view must have been previously initialized like in {@link #onCreate(android.os.Bundle)}.
     * @param meteo The Meteo object.
     */
    public void displayMeteo(Meteo meteo) {
    	// A null meteo is ignored; data without current conditions shows a city-not-found toast
    	// and leaves the previous display and meteo field untouched.
    	if (meteo != null) {
        	Context context = getApplicationContext();
	    	CurrentConditions cc = meteo.getCurrentConditions();
	    	if (cc != null) {
        		this.meteo = meteo;
	    		
	    		//Display static meteo views
	    		for (ImageView staticImage : staticImages) {
	    			// The thermometer, humidity and wind icons are made visible here, once there
	    			// is data to label.
	    			staticImage.setVisibility(View.VISIBLE);
	    		}
	        	
	    		//City
	    		cityTxt.setText(Util.capitalize(meteo.getCity()));
	    		
	    		//Current temperature
		        tempTxt.setText(cc.getTemperatureInPreferredUnit(context));
		        
		        //Current condition
		        Integer icon = UtilIcons.icon(cc.getIcon());
		        // An icon code with no mapping keeps whatever image was shown before.
		        if (icon != null) {
		        	img.setImageResource(icon);
		        }
		        
		        //Humidity
		        String humidity = cc.getHumidity();
		        // A missing humidity value shows the localized "not available" string instead of
		        // "null".
		        if (humidity == null) {
		        	humidity = getString(R.string.not_available);
		        }
		        // A trailing space is appended to each of these texts.
		        humidityTxt.setText(humidity+" ");
		        
		        //Wind
		        String wind = cc.constructWindCondition();
		        if (wind == null) {
		        	wind = getString(R.string.not_available);
		        }
		        windTxt.setText(wind+" ");
		        
		        //Condition (human)
		        conditionTxt.setText(cc.getCondition()+" ");
		        
		        //Sun hours
		        Date sunrise = meteo.getSunrise();
		        Date sunset = meteo.getSunset();
		        // Both times are required; otherwise the sun line keeps its previous contents.
		        if (sunrise != null && sunset != null) {
		        	sunHoursImg.setVisibility(View.VISIBLE);
		        	sunHoursTxt.setText(Util.SUN_HOURS_FORMATTER.format(sunrise)+" / "+Util.SUN_HOURS_FORMATTER.format(sunset));
		        }
		        
		        //Forecasts
		        if (meteo.getForecastConditionses().size() > 0) {
			        // Forecast number idx writes its image, day name and temps[2*idx] and
			        // temps[2*idx+1]; for example idx 2 fills temps[4] (high) and temps[5] (low),
			        // so four views per array cover four forecasts.
			        int idx = 0;
		        	for (ForecastConditions fc : meteo.getForecastConditionses()) {
		        		Integer fcIcon = UtilIcons.icon(fc.getIcon());
		        		if (fcIcon != null) {
		        			imgs[idx].setImageResource(fcIcon);
		        		}
		        		
		        		temps[idx*2].setText(fc.getHighTemperatureInPreferredUnit(context));
		        		temps[idx*2+1].setText(fc.getLowTemperatureInPreferredUnit(context));
		        		days[idx].setText(fc.getDayOfWeek());
		        		
		        		idx++;
		        	}
		        }
		        
		        // The city name is embedded in the event label.
		        EasyTracker.getTracker().sendEvent("display", "display", "meteo_"+meteo.getCity(), 0L);
	    	}
	    	else {
	    		String city = meteo.getCity();
	    		// The #city# placeholder in the message is replaced by the city, or by an empty
	    		// string when the city is null.
	    		Toast.makeText(context, getString(R.string.city_not_found).replace("#city#", city == null ? "" : city), Toast.LENGTH_SHORT).show();
	    	}
    	}
    }
    
    /**
     * Applies colors from user prefs.
     */
    private void applyColorsFromPrefs() {
    	// Colors are stored as strings and parsed with Color.parseColor, which throws
    	// IllegalArgumentException for text it cannot parse.
    	HashMap<String, String> mapColors = Util.getColorsFromPreferences(getApplicationContext());
    	
    	//Main background
    	mainMeteo.setBackgroundColor(Color.parseColor(mapColors.get("backgroundColor")));

    	//Main views
    	int mainTextColor = Color.parseColor(mapColors.get("textColor"));
    	// Every view registered in setupViews is recolored, so a newly added view must also be
    	// added to one of the lists.
    	for (TextView view : meteoViewsMainColor) {
    		view.setTextColor(mainTextColor);
    	}
    	
    	//Second views
    	int secondTextColor = Color.parseColor(mapColors.get("secondTextColor"));
    	for (TextView view : meteoViewsSecondColor) {
    		view.setTextColor(secondTextColor);
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
    	super.onRestoreInstanceState(bundle);
    	
    	// Restoration runs before onResume, which then finds meteo set and skips the intent extra.
    	meteo = (Meteo) bundle.getSerializable("meteo");
    	loadMeteo = false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    	// Meteo is stored as Serializable and read back under the same "meteo" key.
    	bundle.putSerializable("meteo", meteo);
    	
    	super.onSaveInstanceState(bundle);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Any id other than the forecast dialog yields null.
    	Dialog dialog = null;
    	
    	switch(id) {
    		case DIALOG_FORECAST_ID:
    			dialog = createForecastDialog();
    			break;
    	}
    	
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	super.onPrepareDialog(id, dialog, args);
    	
    	// dayId is -1 when the clicked view matched none of the four layouts, and the >= 0 check
    	// below then skips filling.
    	int dayId = args.getInt(DAY_ID);
    	// The size check keeps get(dayId) in range; for example, with three forecasts a click on
    	// day 4 (index 3) leaves the dialog unchanged.
    	if (id == DIALOG_FORECAST_ID && dayId >= 0 && meteo != null && meteo.getForecastConditionses() != null && meteo.getForecastConditionses().size() > dayId) {
    		AlertDialog forecastDialog = (AlertDialog) dialog;
	    	ForecastConditions forecastCondition = meteo.getForecastConditionses().get(dayId);
	    	if (forecastCondition != null) {
	    		Context context = getApplicationContext();
				// Colors are read again because the dialog views are not in the activity's color
				// lists.
				HashMap<String, String> mapColors = Util.getColorsFromPreferences(context);
		    	int mainTextColor = Color.parseColor(mapColors.get("textColor"));
		    	int secondTextColor = Color.parseColor(mapColors.get("secondTextColor"));
				
		    	// These ids come from the forecast_meteo layout set on the dialog in
		    	// createForecastDialog.
		    	TextView day = (TextView) forecastDialog.findViewById(R.id.day);
		    	day.setText(Util.capitalize(forecastCondition.getDayOfWeekLong()));
		    	day.setTextColor(mainTextColor);
		    	
		        ImageView img = (ImageView) forecastDialog.findViewById(R.id.img);
		        Integer icon = UtilIcons.icon(forecastCondition.getIcon());
		        if (icon != null) {
		        	img.setImageResource(icon);
		        }
		        
		        TextView lowTemp = (TextView) forecastDialog.findViewById(R.id.lowTemp);
		        lowTemp.setText(forecastCondition.getLowTemperatureInPreferredUnit(context));
		        lowTemp.setTextColor(mainTextColor);
		        
		        TextView highTemp = (TextView) forecastDialog.findViewById(R.id.highTemp);
		        highTemp.setText(forecastCondition.getHighTemperatureInPreferredUnit(context));
		        highTemp.setTextColor(mainTextColor);
		        
		        TextView condition = (TextView) forecastDialog.findViewById(R.id.condition);
		        condition.setText(forecastCondition.getCondition()+" ");
		        condition.setTextColor(secondTextColor);
	    	}
    	}
    }
    
	/**
     * Creates the forecast dialog.
     */
    private Dialog createForecastDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.forecast_meteo,
                                       (ViewGroup) findViewById(R.id.dialogLayoutRoot));
        builder.setView(dialogLayout);         
        
        AlertDialog alert = builder.create();
        // A touch outside the dialog closes it.
        alert.setCanceledOnTouchOutside(true);
        
    	return alert;
    }
	
	/**
	 * Displays the about dialog.
	 */
    private void showAbout() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(R.string.about);
		// set dialog message
		
		alertDialogBuilder
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.about_msg)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Cancelling is all the OK button does.
					dialog.cancel();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();    			
    }
    
    /**
     * Internal class for location services
     * 
     *
     */
    private class FastMeteoLocationListener implements LocationListener {

		/**
		 * The timer is cancelled first so no failure toast follows a successful fix, and the
		 * listener is then removed so only this one fix is used.
		 */
		@Override
		public void onLocationChanged(Location location) {
			//Cancel timer
			cancelTimerForLocation();
			
			//Load meteo for location
			loadMeteoForLocation(location);
			
			//Remove locationListener
			removeLocationManager();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
    	
    }
    
    /**
     * {@link Handler} for timer limite location detection.
     * 
     *
     */
    private class TimerHandler extends Handler {
    	/**
    	 * Reference used to reach the failure toast from the Handler's thread.
    	 */
    	private MeteoActivity meteoActivity;
    	
    	public TimerHandler(MeteoActivity meteoActivity) {
    		this.meteoActivity = meteoActivity;
    	}
    	
        @Override
        public void handleMessage(Message msg) {
        	// Runs on the thread the Handler was created on, so the toast is shown there and not
        	// from the Timer thread.
        	meteoActivity.displayLocationFailed();
        }
    }
    
    /**
     * {@link TimerTask} for limit location detection.
     *
     */
    private class TimerTaskForLocation extends TimerTask {
    	private TimerHandler timerHandler;

    	 public TimerTaskForLocation(TimerHandler timerHandler) {
    		 this.timerHandler = timerHandler;
    	 }

    	 @Override
    	 public void run() {
    		 // Runs on the Timer's background thread once LOCATION_UPDATE_LIMIT has passed, so a
    		 // later fix no longer triggers a load.
    		 removeLocationManager();
    		 // The message content is not read; handleMessage reacts to any message.
    		 timerHandler.sendEmptyMessage(0);
    	 }
    	 
    }
    
    /**
     * {@link View.OnClickListener} for days layout forecasting meteo dialog.
     */
    private View.OnClickListener daysLayoutClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks do nothing until some forecast data has been loaded.
			if (meteo != null && meteo.getForecastConditionses() != null && meteo.getForecastConditionses().size() > 0) {
				int dayId = -1;
				
				switch (v.getId()) {
					case R.id.day1Layout:
						dayId = 0;
						break;
					case R.id.day2Layout:
						dayId = 1;				
						break;
					case R.id.day3Layout:
						dayId = 2;					
						break;		
					case R.id.day4Layout:
						dayId = 3;					
						break;							
				}
				
				Bundle args = new Bundle();
				args.putInt(DAY_ID, dayId);
				// The first call creates the dialog through onCreateDialog, and every call passes
				// args to onPrepareDialog to fill it for the chosen day.
				showDialog(DIALOG_FORECAST_ID, args);
			}
		}
	};
}
