/*
 * Holds one shared Camera and drives its torch. setFlashOn writes the flash mode and restarts the
 * preview. Flashing is a Runnable on a Handler that inverts the last state and reposts itself
 * every mFlashingInterval ms. After release, setFlashOn does nothing.
 */
package com.evlatro.applications.lighting;

import android.hardware.Camera;
import android.os.Handler;

public class FlashLightController {
	static FlashLightController sInstance = null;

	public static FlashLightController getIntance() {
		if (sInstance == null) {
			sInstance = new FlashLightController();
		}
		return sInstance;
	}

	protected FlashLightController() {
		mCamera = Camera.open();
	}

	public void release() {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;

		mFlashingTimerHandler.removeCallbacks(updateTimer);
		mFlashingTimerHandler = null;
	}

	public void enableFlashingLight(final int interval) {
		mFlashingInterval = interval;
		mFlashingTimerHandler.removeCallbacks(updateTimer);
		// A positive interval starts toggling after one interval; 0 or less just holds the torch
		// on.
		if (interval > 0) {
			mFlashingTimerHandler.postDelayed(updateTimer, interval);
		} else {
			setFlashOn(true);
		}
	}

	public void disableFlashingLight() {
		mFlashingTimerHandler.removeCallbacks(updateTimer);
		setFlashOn(false);
	}

	public void setFlashOn(final boolean isTurnOn) {
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(isTurnOn ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			mIsFlashLightOn = isTurnOn;
			mCamera.setParameters(params);
			mCamera.startPreview();
		}
	}

	private Camera mCamera = null;
	private Boolean mIsFlashLightOn = false;

	// flashing light
	private Handler mFlashingTimerHandler = new Handler();
	private int mFlashingInterval = 0;

	private Runnable updateTimer = new Runnable() {
		public void run() {
			setFlashOn(!mIsFlashLightOn);
			mFlashingTimerHandler.postDelayed(this, mFlashingInterval);
		}
	};

}
