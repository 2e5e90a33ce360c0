/*
 * A stand-in for the AdView of Google Mobile Ads (com.google.android.gms.ads), so the project
 * builds and runs here. It loads and shows no ads: the view stays GONE and takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	/** Used when the view is inflated from a layout. */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	/** No ad is fetched: the request is ignored. */
	public void loadAd(AdRequest adRequest) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
