/*
 * Wraps one banner AdView and one interstitial that share a single AdRequest. Nothing is created
 * or loaded while sIsEnableAdmob is false. Callers show the interstitial later through
 * showInterstitial.
 */
package com.evlatro.applications.lighting;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobHandler {
	private InterstitialAd mInterstitial = null;
	private AdRequest adRequest = null;

	public AdmobHandler(AdView adView, Context appContext,
			boolean hasFullscreenAd) {
		if (sIsEnableAdmob) {
			adView.setVisibility(View.VISIBLE);
			mInterstitial = new InterstitialAd(appContext);

			mInterstitial.setAdUnitId(sFullScreenAdId);

			// Create ad request.
			adRequest = new AdRequest.Builder().build();

			// Create an ad
			adView.loadAd(adRequest);

			// With true, the interstitial appears as soon as it finishes loading; with false, it
			// is shown only through showInterstitial.
			if (hasFullscreenAd) {
				// Begin loading your interstitial.
				mInterstitial.loadAd(adRequest);

				// Set AdListener for the interstitial
				// After the ad is loaded, display it immediately
				mInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
				});
			}

		}

	}

	// Invoke showInterstitial() when you are ready to display an
	// interstitial.
	public void showInterstitial() {

		if (sIsEnableAdmob) {
			// A loaded ad is shown at once; otherwise a new load starts and the listener shows the
			// ad when it arrives, so it may appear later.
			if (mInterstitial != null && mInterstitial.isLoaded()) {
				mInterstitial.show();
			}

			else {
				mInterstitial.loadAd(adRequest);

				mInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						}
					}
				});
			}
		}
	}

	public static String sFullScreenAdId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
	public static final boolean sIsTestingMode = false;
	public static final boolean sIsEnableAdmob = true;
	public static final String sAdbuddizAdId = "YOUR_ADBUDDIZ_PUBLISHER_KEY";

}
