/*
 * Opens a share page in whatever app handles a VIEW of a web link, passing the post's fields as
 * query parameters.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a post to Facebook's web share page, which the browser or the Facebook app then takes
 * over. No app able to open it ends in ActivityNotFoundException for the caller.
 */
public class FacebookShareLib {

	private static final String cSharePage = "https://www.facebook.com/sharer/sharer.php";

	private Activity mActivity;

	public FacebookShareLib(Activity activity) {
		mActivity = activity;
	}

	public void postStatusUpdate(String caption, String description,
			String link, String pictureLink) {
		// Each argument becomes its own encoded query parameter: link as u, caption as title, then
		// description and picture.
		Uri shareUri = Uri.parse(cSharePage).buildUpon()
				.appendQueryParameter("u", link)
				.appendQueryParameter("title", caption)
				.appendQueryParameter("description", description)
				.appendQueryParameter("picture", pictureLink).build();
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, shareUri));
	}
}
