/*
 * Shows the saved cities with their current weather in a list, fetched by CitiesMeteoLoader tasks
 * that hand their results back through publishMeteo. Results build up in copyMeteos, which is also
 * what the instance state saves and restores. The adapter and the click listeners read meteos, a
 * fresh copy of copyMeteos made after each change, so a position means the same city in both
 * lists. A city is added through the add-city dialog and removed by a long press and the
 * remove-city dialog. Colors come from preferences on each resume.
 */
package com.app.fastmeteo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.app.fastmeteo.R;
import com.app.fastmeteo.loaders.CitiesMeteoLoader;
import com.app.fastmeteo.model.CurrentConditions;
import com.app.fastmeteo.model.Meteo;
import com.app.fastmeteo.util.Util;
import com.app.fastmeteo.util.UtilIcons;
import com.app.fastmeteo.util.WaitAsyncTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.WeakHashMap;

public class ListCitiesActivity extends SherlockListActivity {

	/**
	 * Ids given to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_ADD_CITY_ID = 131313;
	public static final int DIALOG_REMOVE_CITY_ID = 313131;
	/**
	 * Keys for managedDialogs, kept apart from the dialog ids above.
	 */
	public static Integer ADD_CITY_DIALOG = 1;
	public static Integer REMOVE_CITY_DIALOG = 2;
	/**
	 * Bundle key that carries the city name from the long press to onPrepareDialog.
	 */
	private static String CITY_TO_DELETE = "cityToDelete";
	/**
	 * Filled by the two create methods and handed out by getManagedDialogs.
	 */
	private WeakHashMap<Integer, Dialog> managedDialogs = new WeakHashMap<Integer, Dialog>();
	private ProgressBar progressBar;
	private ArrayList<Meteo> meteos = new ArrayList<Meteo>();
	/**
	 * Grows as results arrive and is saved in the instance state, while meteos is only ever
	 * replaced by a copy of it.
	 */
	private ArrayList<Meteo> copyMeteos = new ArrayList<Meteo>();
	private MeteoAdapter meteoAdapter;
	/**
	 * Null until the first full reload, and stamped when a reload starts rather than when it ends.
	 */
	private Date lastUpdate;
	private AdView adView;
	/**
	 * Read for the keys backgroundColor, textColor and secondTextColor, and set in onResume before
	 * any row is drawn.
	 */
	private HashMap<String, String> mapColors;
	private View mainListCities;
	/**
	 * Set together by a long press and read by the remove dialog, where -1 means no row is chosen.
	 */
	private String cityToRemove = null;
	private int positionMeteoToRemove = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView, so the views and the Sherlock
		// action bar are built with it.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.list_cities);

		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mainListCities = findViewById(R.id.mainListCities);

		getListView().setOnItemLongClickListener(new ListCitiesLongClickListener());
		getListView().setOnItemClickListener(new ListCitiesClickListener());

	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();

		// Read again on each resume, so color changes made elsewhere show once the user comes
		// back.
		mapColors = Util.getColorsFromPreferences(getApplicationContext());
		mainListCities.setBackgroundColor(Color.parseColor(mapColors.get("backgroundColor")));

		// Results restored from the instance state are shown at once with no fetch; an empty cache
		// starts a load.
		if (copyMeteos != null && copyMeteos.size() != 0) {
			hideProgressBar();
			meteos = new ArrayList<Meteo>(copyMeteos);
			getMeteoAdapter().notifyDataSetChanged();
		} else {
			loadMeteoForListCities();
		}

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

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.list_cities_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, MeteoActivity.class);
			// A new task stack with MeteoActivity is built when it is not already below this
			// screen; otherwise the code goes back up to the existing one.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {

				TaskStackBuilder.from(this)
					.addNextIntent(upIntent)
					.startActivities();
				finish();

			} else {

				NavUtils.navigateUpTo(this, upIntent);

			}
			break;
		case R.id.refreshCities:
			loadMeteoForListCities();
			EasyTracker.getTracker().sendEvent("ui_action", "menu_click", "refresh_cities", 0L);
			break;
		case R.id.addMenu:
			showDialog(DIALOG_ADD_CITY_ID);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void loadMeteoForListCities() {
		// With no stored cities, nothing is fetched and a toast says the list is empty.
		ArrayList<String> cities = Util.getCitiesInList(getApplicationContext());
		if (cities.size() > 0) {
			// Util.isLastUpdateOufOfDate decides from the last reload time whether a full reload
			// is due.
			if (Util.isLastUpdateOufOfDate(lastUpdate)) {
				// Cleared before the loader starts, because publishMeteo appends to this list. The
				// shown rows go with it, so both lists keep matching while the results arrive.
				copyMeteos.clear();
				meteos.clear();
				getMeteoAdapter().notifyDataSetChanged();
				CitiesMeteoLoader loader = new CitiesMeteoLoader(this);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// will run in parallel
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cities.toArray(new String[0]));
				} else {
					// executeOnExecutor exists only from Honeycomb, so older versions fall back to
					// execute, and the @SuppressLint covers the newer call.
					loader.execute(cities.toArray(new String[0]));
				}

				lastUpdate = new Date();
			} else {
				// When no reload is due, nothing is fetched and the current rows stay; a
				// WaitAsyncTask is started with the progress bar and a value of 1500 ms.
				WaitAsyncTask loader = new WaitAsyncTask(progressBar, 1500L);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// will run in parallel
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					loader.execute();
				}

			}
		} else {
			this.hideProgressBar();
			Toast.makeText(getApplicationContext(), getString(R.string.empty_list_city), Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("NewApi")
	private void loadMeteoForCity(String city) {
		// Null is ignored; the result for one city comes back through publishMeteo and is added at
		// the end of both lists.
		if (city != null) {
			CitiesMeteoLoader loader = new CitiesMeteoLoader(this);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// will run in parallel
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, city);
			} else {
				loader.execute(city);
			}
		}
	}

	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Each failed city gives a toast with its name put in place of #city#, and each good one is
	 * written to the stored city list and added to copyMeteos. With two results of which one
	 * failed, copyMeteos grows by one, and meteos is then rebuilt from it.
	 */
	public void publishMeteo(Meteo... values) {
		for (Meteo meteo : values) {
			if (meteo.isCityInError()) {
				// city is in error
				Toast.makeText(this, getResources().getText(R.string.precise_name_city).toString().replace("#city#", meteo.getCity()), Toast.LENGTH_SHORT).show();
			} else {
				Util.addCityInList(getApplicationContext(), meteo.getCity());
				copyMeteos.add(meteo);
			}
		}
		meteos = new ArrayList<Meteo>(copyMeteos);
		getMeteoAdapter().notifyDataSetChanged();
	}

	public void displayToastError(final Exception e) {
	}

	/**
	 * Made on first use, which also sets it as the list adapter, so every caller goes through this
	 * getter.
	 */
	public MeteoAdapter getMeteoAdapter() {
		if (meteoAdapter == null) {
			meteoAdapter = new MeteoAdapter();
			setListAdapter(meteoAdapter);
		}
		return meteoAdapter;
	}

	public WeakHashMap<Integer, Dialog> getManagedDialogs() {
		return managedDialogs;
	}

	private Dialog createAddCityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogLayout = inflater.inflate(R.layout.addcommentdialog, (ViewGroup)findViewById(R.id.dialogLayoutRoot));

		// set autocomplete list
		final AutoCompleteTextView commentText = (AutoCompleteTextView) dialogLayout
				.findViewById(R.id.commentText);

		// Suggestions come from the world_cities array resource.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, getResources()
						.getStringArray(R.array.world_cities));
		commentText.setAdapter(adapter);

		builder.setMessage(getString(R.string.create_city_title)).setCancelable(false)
				.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The input is trimmed and capitalized, and blank input loads nothing but
						// still closes the dialog.
						String newCity = Util.capitalize(commentText.getText().toString().trim());
						if (!"".equals(newCity)) {
							// The text is cleared because a dialog shown with showDialog is built
							// once and used again, so the next opening starts empty.
							commentText.setText("");
							ListCitiesActivity.this.loadMeteoForCity(newCity);
							EasyTracker.getTracker().sendEvent("ui_action", "button_click", "add_city_"+newCity, 0L);
						}
						dialog.cancel();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setView(dialogLayout);

		AlertDialog alert = builder.create();
		managedDialogs.put(ADD_CITY_DIALOG, alert);

		return alert;

	}

	private Dialog createRemoveCityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.remove_city_title)).setCancelable(false)
				.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Both removals use the same index, which works because meteos is a copy
						// of copyMeteos in the same order; with rows A, B, C, a long press on B
						// removes index 1 from each.
						if (cityToRemove != null && positionMeteoToRemove != -1) {
							Util.removeCityInList(getApplicationContext(), cityToRemove);
							meteos.remove(positionMeteoToRemove);
							copyMeteos.remove(positionMeteoToRemove);
							getMeteoAdapter().notifyDataSetChanged();
						}
						dialog.cancel();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		managedDialogs.put(REMOVE_CITY_DIALOG, alert);

		return alert;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ADD_CITY_ID:
			dialog = createAddCityDialog();
			break;
		case DIALOG_REMOVE_CITY_ID:
			dialog = createRemoveCityDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// This dialog is built once, so its message is set again on every showing, with #city#
		// replaced by the name passed in args.
		if (id == ListCitiesActivity.DIALOG_REMOVE_CITY_ID) {
			final AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage(getString(R.string.remove_city).replace("#city#", args.getString(ListCitiesActivity.CITY_TO_DELETE)));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs before onResume, which then shows these results instead of starting a load.
		copyMeteos = (ArrayList<Meteo>) savedInstanceState.getSerializable(Util.LIST_CITIES_PARAM);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(Util.LIST_CITIES_PARAM, copyMeteos);
		super.onSaveInstanceState(outState);
	}

	private class ListCitiesLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> av, View view,
				final int pos, long id) {
			// The position indexes meteos, the list the adapter draws from.
			Meteo meteo = meteos.get(pos);
			positionMeteoToRemove = pos;
			cityToRemove = meteo.getCity();
			Bundle args = new Bundle();
			args.putString(ListCitiesActivity.CITY_TO_DELETE, cityToRemove);
			// Goes through onCreateDialog on the first showing and through onPrepareDialog on
			// every showing.
			ListCitiesActivity.this.showDialog(DIALOG_REMOVE_CITY_ID, args);
			// The long press is consumed, so it does not also open the city as a click.
			return true;
		}

	}

	private class ListCitiesClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> av, View view, final int pos,
				long id) {
			Meteo meteo = meteos.get(pos);
			// Rows whose weather did not load do not open, and the Meteo is passed whole with
			// loadMeteo set to false.
			if (meteo.getCurrentConditions() != null ) {
				Intent toMeteoActivity = new Intent(getApplicationContext(), MeteoActivity.class);
				toMeteoActivity.putExtra("meteo", meteo);
				toMeteoActivity.putExtra("loadMeteo", false);
				startActivity(toMeteoActivity);
			}
		}

	}

	private class MeteoAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MeteoAdapter() {
			super();
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return meteos.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Meteo getItem(int position) {
			// Past the end of the list this gives null, and getItemId below gives -1.
			return position < meteos.size() ? meteos.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < meteos.size() ? meteos.get(position).getId() : -1L;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			View row = convertView;

			// A row view is inflated only when there is none to recycle.
			if (row == null) {
				row = inflater.inflate(R.layout.row, parent, false);
			}
			// Recycled rows too take the background of the current preferences.
			row.setBackgroundColor(Color.parseColor(mapColors.get("backgroundColor")));

			final Meteo currentMeteo = getItem(pos);

			if (currentMeteo != null) {

				final CurrentConditions currentConditions = currentMeteo.getCurrentConditions();

				// Display city
				TextView city = (TextView) row.findViewById(R.id.city);
				TextView temp = (TextView) row.findViewById(R.id.temp);
				TextView condition = (TextView) row.findViewById(R.id.condition);
				ImageView img = (ImageView) row.findViewById(R.id.img);

				String textColor = mapColors.get("textColor");
				city.setTextColor(Color.parseColor(textColor));
				city.setText(currentMeteo.getCity());

				if (currentConditions != null) {

					temp.setText(currentConditions.getTemperatureInPreferredUnit(getApplicationContext()));
					// Icon codes with no drawable fall back to the na image.
					final Integer resIcon = UtilIcons.icon(currentConditions.getIcon());
					if (resIcon != null) {
						img.setImageResource(resIcon);
					} else {
						img.setImageResource(R.drawable.na);
					}
					condition.setText(currentConditions.getCondition());
					temp.setTextColor(Color.parseColor(textColor));
					String secondColor = mapColors.get("secondTextColor");
					condition.setTextColor(Color.parseColor(secondColor));
				} else {
					temp.setText(getString(R.string.not_available));
					condition.setText("");
					img.setImageResource(R.drawable.na);
				}

			}

			return (row);
		}

	}

}
