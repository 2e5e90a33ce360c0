/*
 * A stand-in for the AdRequest of Google Mobile Ads (com.google.android.gms.ads), so the project
 * builds and runs here. It carries nothing: the AdView stand-in shows no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
