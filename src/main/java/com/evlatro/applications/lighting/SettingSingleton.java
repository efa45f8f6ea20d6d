/*
 * Keeps the flash settings (mode, two intervals in milliseconds and a Bluetooth turn-off flag) as
 * public fields backed by a private SharedPreferences file. One instance is created lazily and
 * shared; loadSettings reads the stored values with built-in defaults, callers edit the fields
 * directly, and save writes them back.
 */
package com.evlatro.applications.lighting;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingSingleton {
	public static final boolean IsDebugMode = false;
	public static final String PREFS_NAME = "FlashLight";
	private static SettingSingleton mInstance = null;
	private SharedPreferences mSharedPreferences = null;
	public int mMode;
	private final int cMode = ModeDefinition.MODE_FLASHING;
	public int mFlashingInterval;
	private final int cFlashingInterval = 1000; // 1 sec
	public int mMultiplyFlashingInterval;
	private final int cMultiplyFlashingInterval = 1000; // 1 sec
	public boolean mEnableTurnOffBluetooth;
	private final boolean CEnableTurnOffBluetooth = true;

	protected SettingSingleton() {
	}

	public SettingSingleton(SharedPreferences settings) {
		// Restore preferences
		mSharedPreferences = settings;
		this.loadSettings();
	}

	/**
	 * Singleton pattern
	 * 
	 * @return the shared settings instance
	 */
	public static SettingSingleton getIntance(Context context) {
		// Only the first call uses its context; later calls return the existing instance whatever
		// context they pass.
		if (mInstance == null) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			mInstance = new SettingSingleton(settings);
		}
		return mInstance;
	}

	public void loadSettings() {
		// Each key is spelled like its field, and a missing key falls back to the matching c
		// constant, so a fresh install starts in flashing mode with 1000 ms intervals.
		mMode = mSharedPreferences.getInt("mMode", cMode);
		mFlashingInterval = mSharedPreferences.getInt("mFlashingInterval",
				cFlashingInterval);
		mMultiplyFlashingInterval = mSharedPreferences.getInt(
				"mMultiplyFlashingInterval", cMultiplyFlashingInterval);
		mEnableTurnOffBluetooth = mSharedPreferences.getBoolean(
				"mEnableTurnOffBluetooth", CEnableTurnOffBluetooth);
	}

	public void save() {
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("mMode", mMode);
		editor.putInt("mFlashingInterval", mFlashingInterval);
		editor.putInt("mMultiplyFlashingInterval", mMultiplyFlashingInterval);
		editor.putBoolean("mEnableTurnOffBluetooth", mEnableTurnOffBluetooth);
		// Commit the edits!
		editor.commit();
	}

	/**
	 * Resets the fields in memory only; nothing is stored until save is called.
	 */
	public void setToDefault() {
		mMode = cMode;
		mFlashingInterval = cFlashingInterval;
		mMultiplyFlashingInterval = cMultiplyFlashingInterval;
		mEnableTurnOffBluetooth = CEnableTurnOffBluetooth;
	}
}
