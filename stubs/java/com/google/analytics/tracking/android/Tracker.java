/*
 * A stand-in for the Tracker of Google Analytics for Android (com.google.analytics.tracking.android),
 * so the project builds and runs here. Events go nowhere: there is no network call.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
