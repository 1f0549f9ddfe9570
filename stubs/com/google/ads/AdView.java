/*
 * Stand-in for the legacy ad SDK's banner view (an ad service, not rebuilt here): a plain view
 * that shows a grey "Ad" strip and makes no network call.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
