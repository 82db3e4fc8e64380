/*
 * Stand-in for Google Mobile Ads' AdView: not the real library. The ads SDK is not served by any
 * registry this build can reach, so this is a plain FrameLayout that layouts can inflate
 * (fragment_ads) and FragmentAds can call loadAd on. It loads nothing; it only shows a small
 * "Ad" placeholder text where the banner would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	private TextView placeholder;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows the placeholder once; no network, no real ad. */
	public void loadAd(AdRequest adRequest) {
		if (placeholder == null) {
			placeholder = new TextView(getContext());
			placeholder.setText("Ad");
			placeholder.setGravity(Gravity.CENTER);
			addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
