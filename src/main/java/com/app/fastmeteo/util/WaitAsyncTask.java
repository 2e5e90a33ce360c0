/*
 * Shows a progress bar, sleeps the given milliseconds on a background thread, then hides the bar.
 * The visibility changes run on the UI thread, in onPreExecute and onPostExecute.
 */
package com.app.fastmeteo.util;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows the progress bar for a while, when there is nothing new to load.
 */
public class WaitAsyncTask extends AsyncTask<Void, Void, Void> {
	private ProgressBar progressBar;
	private long millis;

	public WaitAsyncTask(ProgressBar progressBar, long millis) {
		this.progressBar = progressBar;
		this.millis = millis;
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// An interruption only ends the wait early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progressBar.setVisibility(View.GONE);
	}
}
