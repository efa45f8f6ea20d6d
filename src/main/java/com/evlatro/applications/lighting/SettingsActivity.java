/*
 * Lets the user adjust the two flash intervals and the Bluetooth turn-off flag, editing the shared
 * SettingSingleton fields live while a save button tracks unsaved changes. setup wires each seek
 * bar, the check box and the buttons, then reloads the stored values into the widgets through
 * updateUI. Save writes the fields to preferences; save and cancel both show an AdBuddiz ad and
 * finish; defaults resets the fields and redraws without storing.
 */
package com.evlatro.applications.lighting;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

public class SettingsActivity extends ActivityBase {

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//disable the animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 
	 * @param flashingIntervalTextView
	 * @param prefixStr
	 * @param flashingIntervalOfMS
	 */
	private void updateFlashingIntervalTextView(
			TextView flashingIntervalTextView, String prefixStr,
			int flashingIntervalOfMS) {
		String secStr = getResources().getString(R.string.sec);
		String str = null;
		// Zero or negative means the light never blinks, so the label says always on; otherwise
		// milliseconds become seconds, for example 1500 gives the prefix followed by (1.5 sec).
		if (flashingIntervalOfMS <= 0)
			str = getResources().getString(R.string.alwaysOn);
		else
			str = String.valueOf(flashingIntervalOfMS / 1000.0f) + " "
					+ secStr;
		flashingIntervalTextView.setText(prefixStr + " (" + str + ")");
	}

	/**
	 * Save stays disabled until some widget reports a change, so its state marks unsaved edits.
	 */
	private void setEnableSaveButton(boolean isEnabled) {
		Button btn = (Button) findViewById(R.id.buttonSaveSettings);
		btn.setEnabled(isEnabled);
	}

	/**
	 * With true, stored values replace any in-memory edits first; with false the current fields,
	 * such as freshly reset defaults, are shown as they are.
	 */
	private void updateUI(boolean isReloadSetting) {
		if (isReloadSetting)
			mSettingSingleton.loadSettings();

		SeekBar flashIntervalSeekBar = (SeekBar) this
				.findViewById(R.id.flashIntervalSeekBar);

		TextView flashingIntervalTextView = (TextView) findViewById(R.id.flashingIntervalTextView);
		String s = this.getResources().getString(R.string.flashingInterval);
		this.updateFlashingIntervalTextView(flashingIntervalTextView, s,
				mSettingSingleton.mFlashingInterval);
		// Progress is the interval in milliseconds, the same unit the listeners write back.
		flashIntervalSeekBar.setProgress(mSettingSingleton.mFlashingInterval);

		SeekBar multiFlashIntervalSeekBar = (SeekBar) findViewById(R.id.multiFlashIntervalSeekBar);
		TextView mfitv = (TextView) findViewById(R.id.multiFlashingIntervalTextView);
		// The multi-flash row uses its own multiFlashingInterval label prefix.
		s = this.getResources().getString(R.string.multiFlashingInterval);
		this.updateFlashingIntervalTextView(mfitv, s,
				mSettingSingleton.mMultiplyFlashingInterval);
		multiFlashIntervalSeekBar
				.setProgress(mSettingSingleton.mMultiplyFlashingInterval);

		CheckBox enableTurnOffBluetooth = (CheckBox) findViewById(R.id.enableTurnOffBluetooth);
		enableTurnOffBluetooth
				.setChecked(mSettingSingleton.mEnableTurnOffBluetooth);
	}

	@Override
	protected void setupContentView() {
		setContentView(R.layout.settings);
	}

	@Override
	protected void setup(float ratio) {
		SeekBar flashIntervalSeekBar = (SeekBar) findViewById(R.id.flashIntervalSeekBar);

		TextView flashingIntervalTextView = (TextView) findViewById(R.id.flashingIntervalTextView);
		String s = this.getResources().getString(R.string.flashingInterval);
		this.updateFlashingIntervalTextView(flashingIntervalTextView, s,
				mSettingSingleton.mFlashingInterval);
		// Set before the listener is attached, so this first setProgress neither enables save nor
		// writes the field.
		flashIntervalSeekBar.setProgress(mSettingSingleton.mFlashingInterval);

		flashIntervalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setEnableSaveButton(true);

						// Writes straight into the shared instance; other readers see it at once,
						// but it is stored only if save is pressed.
						mSettingSingleton.mFlashingInterval = progress;
						TextView flashingIntervalTextView = (TextView) SettingsActivity.this
								.findViewById(R.id.flashingIntervalTextView);
						String s = SettingsActivity.this.getResources()
								.getString(R.string.flashingInterval);
						SettingsActivity.this.updateFlashingIntervalTextView(
								flashingIntervalTextView, s, progress);
					}
				});

		// /////////////////////////////
		// Multiply flash /////////////
		// /////////////////////////////
		SeekBar multiFlashIntervalSeekBar = (SeekBar) findViewById(R.id.multiFlashIntervalSeekBar);

		TextView mfitv = (TextView) findViewById(R.id.multiFlashingIntervalTextView);
		s = this.getResources().getString(R.string.multiFlashingInterval);
		this.updateFlashingIntervalTextView(mfitv, s,
				mSettingSingleton.mMultiplyFlashingInterval);
		multiFlashIntervalSeekBar
				.setProgress(mSettingSingleton.mMultiplyFlashingInterval);

		multiFlashIntervalSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setEnableSaveButton(true);
						
						// Same pattern as the single interval, targeting mMultiplyFlashingInterval
						// and its own label.
						mSettingSingleton.mMultiplyFlashingInterval = progress;
						TextView mfitv = (TextView) SettingsActivity.this
								.findViewById(R.id.multiFlashingIntervalTextView);
						String s = SettingsActivity.this.getResources()
								.getString(R.string.multiFlashingInterval);
						SettingsActivity.this.updateFlashingIntervalTextView(
								mfitv, s, progress);
					}
				});

		CheckBox enableTurnOffBluetooth = (CheckBox) findViewById(R.id.enableTurnOffBluetooth);
		enableTurnOffBluetooth
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mSettingSingleton.mEnableTurnOffBluetooth = isChecked;
						setEnableSaveButton(true);
					}
				});

		// ///////////////////////////
		// restore default setting///
		// ///////////////////////////
		Button buttonDefaultSettings = (Button) findViewById(R.id.buttonDefaultSettings);
		buttonDefaultSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEnableSaveButton(true);
				// Resets in memory only, then redraws without reloading, since reloading would
				// bring the stored values back.
				mSettingSingleton.setToDefault();

				// Moving the seek bars and check box can fire their listeners; save is already
				// enabled, so that is harmless.
				updateUI(false);
			}
		});

		// /////////////////////////////////////////
		// OK & Cancel
		// /////////////////////////////////////////
		Button saveBtn = (Button) findViewById(R.id.buttonSaveSettings);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEnableSaveButton(false);
				
				//save
				mSettingSingleton.save();
				//show ad
				AdBuddiz.showAd(activity);
				finish();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.buttonCancelSettings);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel does not reload, so edited fields stay in the shared instance until the
				// next updateUI(true) or loadSettings.
				AdBuddiz.showAd(activity);
				finish();
			}
		});

		// Reloading here drops unsaved edits left in the shared instance by an earlier cancelled
		// visit, and setting progress and the check box can fire the listeners just attached.
		updateUI(true);
		// Must follow updateUI, because those listener calls enable the save button even though
		// nothing has changed yet.
		this.setEnableSaveButton(false);
	}

	@Override
	protected void setupHeader(float ratio, int offsetY) {
		ImageView settings = (ImageView) findViewById(R.id.settings_icon);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) settings
				.getLayoutParams();
		// Pushes the icon down by the offset given by the caller, then scales its drawable by
		// ratio through ScaleTool.
		params.topMargin = offsetY;
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
				R.drawable.settings);
		ScaleTool.scaleFit(bd, settings, ratio);

	}

	@Override
	protected boolean ShowControlButtons() {
		return false;
	}

	@Override
	protected int getModeId() {
		return ModeDefinition.MODE_SETTING;
	}

	@Override
	public void onExit() {
	}

	@Override
	public void _onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected String getTitleText() {
		return this.getResources().getString(R.string.settings);
	}

}
