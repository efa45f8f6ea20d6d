/*
 * Builds the closing screen. Views are sized from the measured background, logo, share-button and
 * app-icon bitmaps, multiplied by the ratio of screen width to background width. A share button,
 * three icons that open store pages and an exit button are then wired up. All layout work happens
 * once in onCreate; the click handlers only start activities or post a share, and they report any
 * failure in a toast.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

public class EndingActivity extends Activity {

	private SettingSingleton mSettingSingleton;
	private FacebookShareLib mFacebookShareLib;
	private AdmobHandler mAdmobHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ending);

		// admob
		mAdmobHandler = new AdmobHandler((AdView) findViewById(R.id.aView1),
				this, false);

		// Screen size in pixels; only widthPixels is used, to fit the background across the full
		// width.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo);
		Bitmap appIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher_luckystar);
		Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.background);
		Bitmap fb_btn = BitmapFactory.decodeResource(getResources(),
				R.drawable.fb_btn1);

		// For example, a 1080-pixel-wide screen and a 720x1280 background give 1.5, so the
		// background becomes 1080x1920 and every size below is multiplied by 1.5.
		float scaleRatio = ((float) dm.widthPixels / bgBitmap.getWidth());

		((ImageView) findViewById(R.id.background)).getLayoutParams().width = dm.widthPixels;
		((ImageView) findViewById(R.id.background)).getLayoutParams().height = (int) (scaleRatio * bgBitmap
				.getHeight());

		((ImageView) findViewById(R.id.logo)).getLayoutParams().width = (int) (scaleRatio * logoBitmap
				.getWidth());
		((ImageView) findViewById(R.id.logo)).getLayoutParams().height = (int) (scaleRatio * logoBitmap
				.getHeight());

		((ImageView) findViewById(R.id.logo)).setVisibility(View.VISIBLE);

		// facebook
		mFacebookShareLib = new FacebookShareLib(this);
		// Keeps the share bitmap's proportions, scaled by the same ratio.
		Button shareButton = (Button) findViewById(R.id.shareButton);
		shareButton.getLayoutParams().width = (int) (fb_btn.getWidth() * scaleRatio);
		shareButton.getLayoutParams().height = (int) (fb_btn.getHeight() * scaleRatio);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any failure, including a missing string resource, shows up as a toast with the
				// exception's message instead of ending the screen.
				try {
					String linkCaption = getResources().getString(
							R.string.postToFbTitle);
					String linkDescription = getResources().getString(
							R.string.postToFbDescription);

					mFacebookShareLib.postStatusUpdate(linkCaption,
							linkDescription,
							"https://play.google.com/store/apps/details?id=com.example.lighting",
							"https://apps.example/lighting/hi-pow.jpg");

				} catch (Exception e) {
					showToast(e.getMessage());
				}
			}
		});

		// All three promotion icons get one size: the launcher icon's dimensions times the ratio.
		int width = (int) (appIcon.getWidth() * scaleRatio);
		int height = (int) (appIcon.getHeight() * scaleRatio);

		ImageView item1 = (ImageView) findViewById(R.id.item1);
		item1.getLayoutParams().width = width;
		item1.getLayoutParams().height = height;
		item1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				linkToGooglePlay("https://play.google.com/store/apps/details?id=com.example.pinwheel");
			}
		});

		ImageView item2 = (ImageView) findViewById(R.id.item2);
		item2.getLayoutParams().width = width;
		item2.getLayoutParams().height = height;
		item2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkToGooglePlay("https://play.google.com/store/apps/details?id=com.example.luckydraw");
			}
		});

		ImageView item3 = (ImageView) findViewById(R.id.item3);
		item3.getLayoutParams().width = width;
		item3.getLayoutParams().height = height;
		item3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linkToGooglePlay("https://play.google.com/store/apps/details?id=com.livewallpaper.christmas.xmas1");
			}
		});

		// setup button
		Button exitButton = (Button) findViewById(R.id.button_exit);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// The icon was decoded only for its dimensions, so it is recycled once width and height
		// are taken and must not be drawn afterwards.
		appIcon.recycle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turns off the transition animation when this screen comes to the front.
		overridePendingTransition(0, 0);
	}

	/**
	 * Opens the URI with ACTION_VIEW; if no installed app can handle it, startActivity throws and
	 * the message appears as a toast.
	 */
	protected void linkToGooglePlay(String appLink) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(appLink));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	protected void showToast(String text) {
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(this, text, duration);
		toast.show();
	}

}
