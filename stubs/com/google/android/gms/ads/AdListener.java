package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: no ad loads, so nothing ever calls it.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}
}
