/*
 * Keeps a waiting screen open while this device serves a Bluetooth connection, prompting for
 * discoverability and closing once a peer connects or discoverability lapses. onCreate leaves
 * early if the shared server is already connected or no adapter exists; otherwise it prompts,
 * registers itself as the shared listener and shows the local name and address. onResume and
 * onStop start or stop the shared server only while it is idle. Every exit runs through
 * cancelmDiscoverableModelListenerTimer, which stops the one-second scan-mode timer and finishes
 * the activity.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evlatro.bluetooth.BluetoothConnectionSingleton;
import com.evlatro.bluetooth.BluetoothReceiveCmdListener;

import java.util.Timer;
import java.util.TimerTask;

public class ServerListeningActivity extends Activity implements
		BluetoothReceiveCmdListener {

	private static final int REQUEST_DISCOVERABLE = 1;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Non-null only while polling; ensureDiscoverable creates it at most once and the cancel
	 * method sets it back to null.
	 */
	private Timer mDiscoverableModelListenerTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		Window window = this.getWindow();
		// Window features must be requested before setContentView, so this order has to stay.
		window.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.server_listening);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);

		this.setup();

		// state 3: already connected
		if (BluetoothConnectionSingleton.Server.getState() == 3) {
			Toast.makeText(this,
					this.getResources().getString(R.string.alreadyConnected),
					Toast.LENGTH_LONG).show();
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(
					this,
					this.getResources().getString(
							R.string.bluetoothNotAvailable), Toast.LENGTH_LONG)
					.show();
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else {
			// Make the device discoverable and watch the scan mode
			this.ensureDiscoverable();
			// Static slot, so the shared connection code delivers onConnected and the other
			// callbacks to this activity.
			BluetoothConnectionSingleton.BluetoothReceiveCmdListener = this;

			TextView myAddessTextView = (TextView) findViewById(R.id.server_my_address);
			BluetoothAdapter localAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (localAdapter != null && localAdapter.isEnabled()) {
				myAddessTextView.setText(this.getResources().getString(
						R.string.BluetoothName)
						+ BluetoothAdapter.getDefaultAdapter().getName()
						+ "\n"
						+ this.getResources().getString(
								R.string.BluetoothAddress)
						+ BluetoothAdapter.getDefaultAdapter().getAddress());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		//disable the animation.
		overridePendingTransition(0,0);

		// state 0: idle
		if (BluetoothConnectionSingleton.Server != null) {
			// Paired with onStop, which stops an idle server, so each return to this screen starts
			// it again.
			if (BluetoothConnectionSingleton.Server.getState() == 0) {
				// Start the Bluetooth server
				BluetoothConnectionSingleton.Server.start();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		this.cancelmDiscoverableModelListenerTimer();
		// Stop the Bluetooth server while it is idle
		if (BluetoothConnectionSingleton.Server != null) {
			if (BluetoothConnectionSingleton.Server.getState() == 0) {
				BluetoothConnectionSingleton.Server.stop();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Toast.makeText(this,
				"server_onActivityResult " + requestCode + "Result: "
						+ resultCode, Toast.LENGTH_LONG).show();
		switch (requestCode) {
		case REQUEST_DISCOVERABLE:
			// The discoverable prompt answers with the granted seconds, for example 300, or
			// RESULT_CANCELED (0) on refusal, so zero or less means the device was not made
			// discoverable.
			if (resultCode <= 0) {
				this.cancelmDiscoverableModelListenerTimer();
				Toast.makeText(
						this,
						this.getResources()
								.getString(R.string.timeoutTryAgain),
						Toast.LENGTH_LONG).show();
				this.setResult(Activity.RESULT_CANCELED);
				this.cancelmDiscoverableModelListenerTimer();
			}
			break;
		}
	}

	private void setup() {
		Button cancel = (Button) findViewById(R.id.listerning_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServerListeningActivity.this
						.cancelmDiscoverableModelListenerTimer();
			}
		});
	}

	private void ansycHandelDiscoverableTimeout() {
		// The timer task runs on the Timer's own thread, so cancelling and finishing are posted to
		// the UI thread instead of run there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ServerListeningActivity.this
						.cancelmDiscoverableModelListenerTimer();
			}
		});
	}

	private void ensureDiscoverable() {
		// Prompts only when not already discoverable, asking for 300 seconds; the timer below
		// starts either way.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
		}

		if (mDiscoverableModelListenerTimer == null) {
			mDiscoverableModelListenerTimer = new Timer();
			mDiscoverableModelListenerTimer.schedule(new TimerTask() {
				// False until a tick sees discoverable mode, so the delay while the system prompt
				// is still open is not taken for a timeout.
				private boolean mIsStartMonitor = false;

				@Override
				public void run() {
					if (mIsStartMonitor) {
						// After that, any tick that finds the mode gone, such as when the 300
						// seconds run out, ends the screen.
						if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
							ServerListeningActivity.this
									.ansycHandelDiscoverableTimeout();
						}
					} else {
						if (mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
							mIsStartMonitor = true;
					}
				}
			}, 1000, 1000);
		}
	}

	/**
	 * A second call skips the already-null timer, but finish runs on every call.
	 */
	private void cancelmDiscoverableModelListenerTimer() {
		if (mDiscoverableModelListenerTimer != null) {
			mDiscoverableModelListenerTimer.cancel();
			mDiscoverableModelListenerTimer = null;
		}
		this.finish();
	}

	@Override
	public void handleReceiveCmd(boolean isServerMsg, byte[] readBuf, int length) {
	}

	@Override
	public void onConnected(boolean isServer) {
		// Set before finishing so the caller receives RESULT_OK.
		this.setResult(Activity.RESULT_OK);
		this.cancelmDiscoverableModelListenerTimer();
	}

	@Override
	public void onToast(String msg) {
	}

	@Override
	public void onDisconnected(boolean isClient) {
	}
}
