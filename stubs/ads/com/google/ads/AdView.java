/*
 * Stand-in for the ad SDK's AdView (an ad service, not rebuilt here): inflatable from a layout,
 * it loads and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		// no ad service here: nothing is loaded
	}
}
