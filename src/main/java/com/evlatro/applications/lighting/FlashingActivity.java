/*
 * Runs the flashing-mode screen: a toggle starts or stops the torch, and a seek bar sets the
 * flashing interval in ms, which is stored in the settings singleton. While the light is on, a
 * java.util.Timer ticks every 100 ms. Each tick moves to the UI thread to advance a counter,
 * redraw a progress bar and flip the light once a phase has passed its interval. The light itself
 * is switched through the shared FlashLightController.
 */
package com.evlatro.applications.lighting;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class FlashingActivity extends ActivityBase {
	/**
	 * Fetched when the activity object is built, so if no controller exists yet the camera is
	 * opened before onCreate runs.
	 */
	private FlashLightController mFlashLightController = FlashLightController
			.getIntance();

	private Timer mFlashingTimer = null;
	/**
	 * Length of one on or off phase in ms; the seek bar changes it during flashing, and the
	 * running cycle uses the new value from the next tick.
	 */
	private int mInterval;
	private int mIntervalCount = 0;
	private final int cTimerInterval = 100; // in ms
	private boolean mLightStatusIsOn = false;

	@Override
	protected void setupContentView() {
		setContentView(R.layout.flashing);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer and turns the light off so that nothing keeps toggling after the
		// screen is gone.
		setOnOffButton(false);
	}

	private void startFlashing(int interval) {
		mFlashLightController.setFlashOn(true);

		mInterval = interval;
		mIntervalCount = 0;
		mLightStatusIsOn = true;
		ProgressBar flashingProgressBar = (ProgressBar) findViewById(R.id.flashingProgressBar);
		flashingProgressBar.setSecondaryProgress(100);

		flashingProgressBar.setProgress(0);

		keepCheckProgress();
	}

	private void keepCheckProgress() {
		mFlashingTimer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				// Runs on the Timer thread; the count and the progress bar change on the UI thread.
				ansycUpdatePogress();
			}
		};
		mFlashingTimer.schedule(timerTask, cTimerInterval, cTimerInterval);
	}

	private void ansycUpdatePogress() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// A tick queued before the timer was cancelled leaves the light as it is.
				if (mFlashingTimer == null)
					return;
				// For example, with a 1000 ms interval, tick 10 gives a count of 1000 and 100%,
				// which is not over 100, so tick 11 at 1100 is the first to flip and each phase
				// lasts 1100 ms.
				mIntervalCount += cTimerInterval;
				// update progress bar
				int percentage = (int) (((float) mIntervalCount / mInterval) * 100);

				// An interval of 0 or less is always on: the light only turns on.
				if (percentage > 100 && (mInterval > 0 || !mLightStatusIsOn)) {
					// With interval 0, 100f/0 is Infinity, which casts to Integer.MAX_VALUE, so
					// every tick is over 100 but the light flips only while it is off. A negative
					// interval gives a negative percentage and never reaches here.
					percentage = 0;
					mIntervalCount = 0;
					mLightStatusIsOn = !mLightStatusIsOn;

					// turn on off light
					mFlashLightController.setFlashOn(mLightStatusIsOn);
				}

				ProgressBar flashingProgressBar = (ProgressBar) findViewById(R.id.flashingProgressBar);
				flashingProgressBar.setProgress(percentage);
				// The secondary layer stays full during an on phase and follows the primary
				// progress during an off phase.
				flashingProgressBar.setSecondaryProgress(mLightStatusIsOn ? 100
						: percentage);
			}
		});
	}

	private void setOnOffButton(boolean isTurnOn) {
		if (isTurnOn) {
			// start blinking
			startFlashing(mSettingSingleton.mFlashingInterval);
		} else {
			if (mFlashingTimer != null) {
				mFlashingTimer.cancel();
				mFlashingTimer = null;
			}

			mFlashLightController.setFlashOn(false);
			ProgressBar flashingProgressBar = (ProgressBar) findViewById(R.id.flashingProgressBar);
			flashingProgressBar.setProgress(0);
			flashingProgressBar.setSecondaryProgress(0);
		}
	}

	private void updateFlashingIntervalTextView(int value) {
		// Updates the shared setting in memory, so the next start of flashing uses this value.
		mSettingSingleton.mFlashingInterval = value;

		TextView textView = (TextView) findViewById(R.id.flashingIntervalTextView);
		String secStr = getResources().getString(R.string.sec);
		String fiStr = getResources().getString(R.string.flashingInterval);
		// For example, 1500 reads as 1.5 followed by the sec string; 0 or less shows the always-on
		// string.
		String alwaysOnStr = value <= 0 ? getResources().getString(R.string.alwaysOn)
				: String.valueOf(value / 1000.0f) + " " + secStr;

		textView.setText(fiStr + " (" + alwaysOnStr + ")");
	}

	@Override
	protected void setup(float scaleRatio) {
		BitmapDrawable bmpPowerBtn = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.on);

		ToggleButton onOffButton = (ToggleButton) findViewById(R.id.onOffToggleButton);
		// The toggle is 1.2 times the scaled power bitmap, so a 100-pixel bitmap at ratio 1.5
		// becomes 180 pixels.
		onOffButton.getLayoutParams().width = (int) (bmpPowerBtn.getBitmap()
				.getWidth() * scaleRatio * 1.2);
		onOffButton.getLayoutParams().height = (int) (bmpPowerBtn.getBitmap()
				.getHeight() * scaleRatio * 1.2);

		onOffButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setOnOffButton(isChecked);
					}
				});

		// === setup flashing seekbar ===
		SeekBar flashingIntervalSeekBar = (SeekBar) findViewById(R.id.flashingIntervalSeekBar);
		// The label and bar start from the saved interval before the listener is attached, so this
		// setProgress triggers no callback.
		updateFlashingIntervalTextView(mSettingSingleton.mFlashingInterval);
		flashingIntervalSeekBar
				.setProgress(mSettingSingleton.mFlashingInterval);
		flashingIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						updateFlashingIntervalTextView(progress);
						mInterval = progress;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

	}

	@Override
	public void _onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onExit() {
	}

	@Override
	protected void setupHeader(float scaleRatio, int vGap) {
		ImageView modeIcon = (ImageView) findViewById(R.id.modeIcon);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) modeIcon
				.getLayoutParams();
		// vGap, the summed height of the first three headers, pushes the mode icon below them.
		lp.topMargin = vGap;

		BitmapDrawable bmpHeader = (BitmapDrawable) getResources().getDrawable(
				R.drawable.flashing);
		ScaleTool.scaleFit(bmpHeader, (ImageView) findViewById(R.id.modeIcon),
				scaleRatio);
	}

	@Override
	protected boolean ShowControlButtons() {
		return true;
	}

	@Override
	protected String getTitleText() {
		return this.getResources().getString(R.string.FlashingMode);
	}

	@Override
	protected int getModeId() {
		// Compared with the Mode returned by the mode picker; picking Flashing keeps this screen open.
		return ModeDefinition.MODE_FLASHING;
	}

}
