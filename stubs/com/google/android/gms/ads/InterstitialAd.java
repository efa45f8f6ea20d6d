package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial: it never loads, so it never counts as loaded,
 * never shows and never calls its listener.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	/**
	 * Fixed false; the library gives true once loaded.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
