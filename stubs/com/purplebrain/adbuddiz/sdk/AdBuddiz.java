package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

/**
 * Stand-in for the AdBuddiz SDK: it caches and shows no ad.
 */
public class AdBuddiz {

	public static void setPublisherKey(String publisherKey) {
	}

	public static void cacheAds(Activity activity) {
	}

	public static void showAd(Activity activity) {
	}
}
