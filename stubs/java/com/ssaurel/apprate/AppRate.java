/*
 * A stand-in for AppRate (com.ssaurel.apprate), the rating prompt, so the project builds and runs
 * here. A small replacement written from its caller: it counts launches and days in its own
 * preferences file and, once both minimums are reached, asks the user to rate the app.
 */
package com.ssaurel.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

	/** The preferences file and its keys. */
	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_DATE_FIRST_LAUNCH = "date_first_launch";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

	private static final long DAY_IN_MILLIS = 24L * 60L * 60L * 1000L;

	private Activity activity;
	private long minDaysUntilPrompt;
	private long minLaunchesUntilPrompt;
	private boolean showIfAppHasCrashed;
	private String title;
	private String msg;
	private String no;
	private String later;
	private String yes;

	public AppRate(Activity activity) {
		this.activity = activity;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	/**
	 * The flag is only kept: this stand-in has no crash detection, so it changes nothing.
	 */
	public AppRate setShowIfAppHasCrashed(boolean showIfAppHasCrashed) {
		this.showIfAppHasCrashed = showIfAppHasCrashed;
		return this;
	}

	public AppRate setTitle(String title) {
		this.title = title;
		return this;
	}

	public AppRate setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public AppRate setNo(String no) {
		this.no = no;
		return this;
	}

	public AppRate setLater(String later) {
		this.later = later;
		return this;
	}

	public AppRate setYes(String yes) {
		this.yes = yes;
		return this;
	}

	/**
	 * Counts one launch and shows the dialog once the launches and the days since the first
	 * launch reach their minimums. Nothing happens once the user said yes or no.
	 */
	public void init() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		editor.putLong(KEY_LAUNCH_COUNT, launchCount);

		long now = System.currentTimeMillis();
		long dateFirstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = now;
			editor.putLong(KEY_DATE_FIRST_LAUNCH, dateFirstLaunch);
		}

		editor.commit();

		if (launchCount >= minLaunchesUntilPrompt && (now - dateFirstLaunch) / DAY_IN_MILLIS >= minDaysUntilPrompt) {
			showDialog(prefs);
		}
	}

	private void showDialog(final SharedPreferences prefs) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
						// Opens the app's page in the store, when something on the device can.
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
						}
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					}
				})
				.setNeutralButton(later, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The count starts again: the next launch is the first one.
						prefs.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_DATE_FIRST_LAUNCH).commit();
					}
				}).show();
	}
}
