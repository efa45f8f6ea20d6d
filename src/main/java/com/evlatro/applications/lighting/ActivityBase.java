/*
 * Provides the shared frame for the mode screens: the final onCreate calls the subclass hooks in a
 * fixed order, getModeId, setupContentView, then setupBaseUI (which calls ShowControlButtons and
 * setupHeader), then setup with the computed scale ratio. All images and control buttons are
 * scaled by one ratio taken from the first header. A mode change or a quit is reported to this
 * activity's caller as a result Intent with a "Request" extra, and any other activity result goes
 * to _onActivityResult.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

public abstract class ActivityBase extends Activity {

	/**
	 * Request code for the mode picker, so onActivityResult can tell the picker's answer apart
	 * from results a subclass asked for.
	 */
	private static final int REQUEST_CHANGE_MODE = 1;

	protected SettingSingleton mSettingSingleton = null;
	/**
	 * Set from getModeId at the start of onCreate and compared with the mode the picker returns.
	 */
	protected int mModeId = -1;

	protected AdmobHandler mAdmobHandler = null;

	protected final Activity activity = this;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AdBuddiz.setPublisherKey(AdmobHandler.sAdbuddizAdId);
		AdBuddiz.cacheAds(this);

		mModeId = getModeId();

		// remove status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must come after requestWindowFeature, which the platform rejects once content is set;
		// the subclass layout must contain every view id looked up below.
		setupContentView();

		mSettingSingleton = SettingSingleton.getIntance(this);
		// Loaded before setupBaseUI and setup run, so subclasses can read saved values in setup.
		mSettingSingleton.loadSettings();

		// set title
		TextView titleTextView = (TextView) findViewById(R.id.frame_title);
		titleTextView.setText(getTitleText());

		// admob
		mAdmobHandler = new AdmobHandler(
				(AdView) findViewById(R.id.MainMenuAdView1),
				this, false);

		float scaleRatio = setupBaseUI();
		// Static, so each newly created activity overwrites it with its own ratio.
		UISetting.ScaleRatio = scaleRatio;

		setup(scaleRatio);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the mode picker's result is handled here; any other request code goes to the
		// subclass.
		switch (requestCode) {
		case REQUEST_CHANGE_MODE:
			// A cancelled picker changes nothing; on OK, onExit runs even if the same mode is
			// picked.
			if (resultCode == RESULT_OK) {
				onExit();
				// get mode id
				final int modeValue = data.getIntExtra("Mode", 0);
				// A missing Mode extra reads as 0; the reply carries Request=changeMode and the
				// chosen Mode.
				Intent resultData = new Intent();
				resultData.putExtra("Request", "changeMode");
				resultData.putExtra("Mode", modeValue);

				// Picking the mode already shown keeps this screen open; a different mode shows an
				// interstitial and then finishes with the reply.
				if (mModeId != modeValue) {
					mAdmobHandler.showInterstitial();

					setResult(RESULT_OK, resultData);
					finish();
				}
			}
			break;
		
		default:
			_onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Zero for both animations turns off the transition when this screen comes to the front.
		overridePendingTransition(0, 0);
	}

	/**
	 * When false, the mode, settings and power buttons keep whatever visibility their layout gives
	 * them.
	 */
	protected abstract boolean ShowControlButtons();

	protected abstract int getModeId();

	protected abstract String getTitleText();

	protected abstract void setup(float scaleRatio);

	protected abstract void setupContentView();

	/**
	 * hGap is the summed pixel height of headers 1 to 3, so content can be placed below them.
	 */
	protected abstract void setupHeader(float scaleRatio, int hGap);

	public abstract void onExit();

	public abstract void _onActivityResult(int requestCode, int resultCode,
			Intent data);

	private void startModeOptionActivity() {
		Intent intent = new Intent(this, ModeOptionActivity.class);
		startActivityForResult(intent, REQUEST_CHANGE_MODE);
	}

	private void startSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	

	/**
	 * Returns the ratio from fitting header1 to the width; every other image and button uses that
	 * same ratio so that relative sizes are kept.
	 */
	private float setupBaseUI() {
		// set background content
		BitmapDrawable bmpBG = (BitmapDrawable) getResources().getDrawable(
				R.drawable.background);
		ScaleTool.scaleFitWidth(this, bmpBG,
				(ImageView) findViewById(R.id.frame_background));

		ImageView headerImageView1 = ((ImageView) findViewById(R.id.frame_Header1));
		BitmapDrawable bmpHeader = (BitmapDrawable) getResources().getDrawable(
				R.drawable.header1);
		float scaleRatio = ScaleTool.scaleFitWidth(this, bmpHeader,
				headerImageView1);

		// compute the total height of the first three headers
		int hGap = headerImageView1.getLayoutParams().height;
		ImageView headerImageView2 = (ImageView) findViewById(R.id.frame_Header2);
		ScaleTool.scaleFit((BitmapDrawable) getResources().getDrawable(
				R.drawable.header2), headerImageView2, scaleRatio);

		hGap += headerImageView2.getLayoutParams().height;
		ImageView headerImageView3 = (ImageView) findViewById(R.id.frame_Header3);
		ScaleTool.scaleFit((BitmapDrawable) getResources().getDrawable(
				R.drawable.header3), headerImageView3, scaleRatio);

		hGap += headerImageView3.getLayoutParams().height;
		// Headers 4 and 5 are scaled but not added to hGap.
		ImageView headerImageView4 = (ImageView) findViewById(R.id.frame_Header4);
		ScaleTool.scaleFit((BitmapDrawable) getResources().getDrawable(
				R.drawable.header4), headerImageView4, scaleRatio);

		ImageView headerImageView5 = (ImageView) findViewById(R.id.frame_Header5);
		ScaleTool.scaleFit((BitmapDrawable) getResources().getDrawable(
				R.drawable.header5), headerImageView5, scaleRatio);

		// setup header
		setupHeader(scaleRatio, hGap);

		// setup mode, change settings, and power button
		BitmapDrawable settingsButtonBitmap = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.btn_settings_1);
		float buttonWidth = settingsButtonBitmap.getBitmap().getWidth();
		float buttonHeight = settingsButtonBitmap.getBitmap().getHeight();

		// Every control button takes the settings bitmap's size times the ratio; for example,
		// 100x80 at 1.5 gives 150x120. The int cast truncates, so 81x1.5 gives 121.
		int btnHeight = (int) (buttonHeight * scaleRatio);
		int btnWidth = (int) (buttonWidth * scaleRatio);

		boolean isShowControlButtons = ShowControlButtons();

		ImageView logoImageView = (ImageView) findViewById(R.id.logo);
		// The logo is optional: layouts without R.id.logo skip it.
		if (logoImageView != null) {
			BitmapDrawable bmpLogo = (BitmapDrawable) getResources()
					.getDrawable(R.drawable.logo);
			ScaleTool.scaleFit(bmpLogo, logoImageView, scaleRatio);
			logoImageView.setVisibility(View.VISIBLE);
		}

		// Mode
		Button modeButton = (Button) findViewById(R.id.frame_modeButton);
		modeButton.getLayoutParams().height = btnHeight;
		modeButton.getLayoutParams().width = btnWidth;
		modeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This button and the two below act only while their parent view is visible.
				if (((View) v.getParent()).getVisibility() == View.VISIBLE)
					startModeOptionActivity();
			}
		});

		// setting button
		Button settingsButton = (Button) findViewById(R.id.frame_settingsButton);
		settingsButton.getLayoutParams().height = btnHeight;
		settingsButton.getLayoutParams().width = btnWidth;
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((View) v.getParent()).getVisibility() == View.VISIBLE)
					startSettings();
			}
		});

		// Quit
		Button powerButton = (Button) findViewById(R.id.frame_powerButton);
		powerButton.getLayoutParams().height = btnHeight;
		powerButton.getLayoutParams().width = btnWidth;
		powerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (((View) v.getParent()).getVisibility() == View.VISIBLE) {
					// Shows the AdBuddiz ad cached in onCreate, lets the subclass clean up in
					// onExit, then finishes with Request=quit.
					AdBuddiz.showAd(activity);
					onExit();
					Intent resultData = new Intent();
					resultData.putExtra("Request", "quit");

					setResult(RESULT_OK, resultData);
					finish();
				}
			}
		});

		if (isShowControlButtons) {
			modeButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			powerButton.setVisibility(View.VISIBLE);
		}

		return scaleRatio;
	}
	

}
