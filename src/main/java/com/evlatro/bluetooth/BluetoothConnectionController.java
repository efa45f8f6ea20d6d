/*
 * Runs the Bluetooth connection screen of a host Activity: on construction it checks for an
 * adapter and asks the user to enable Bluetooth if needed. It also wires the establish and join
 * buttons and creates the shared server and client services in BluetoothConnectionSingleton if
 * they don't exist yet. The host must forward its onActivityResult to injectOnActivityResult,
 * which connects to a chosen device, reports a listening-side connection, or continues after the
 * enable prompt. Events from the singleton's static handlers reach this object because it
 * registers itself as their listener, and it passes them on to the BluetoothConnectionHandler
 * while switching between the connection panel and the control panel.
 */
package com.evlatro.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlatro.applications.lighting.DeviceListActivity;
import com.evlatro.applications.lighting.R;
import com.evlatro.applications.lighting.ServerListeningActivity;

/*
 * Bluetooth部分
 */
public class BluetoothConnectionController implements BluetoothReceiveCmdListener {

	/**
	 * Request codes let injectOnActivityResult tell which started activity returned, so they must
	 * stay distinct from each other and from REQUEST_ENABLE_BT.
	 */
	private final int REQUEST_CONNECT_DEVICE = 1001;
	private final int REQUEST_LISTEN_DEVICE = 1002;
	
	private static final int REQUEST_ENABLE_BT = 1003;
	
	private Activity mActivity = null;
	private BluetoothConnectionHandler mBluetoothConnectionHandler = null;
	
	 // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    
    /**
     * Must be built after the host's layout is set, because setup looks up connectionPanel and
     * both buttons with findViewById and calls methods on them.
     */
    public BluetoothConnectionController(Activity activity, BluetoothConnectionHandler bluetoothConnectionHandler){
    	mActivity = activity;
    	mBluetoothConnectionHandler = bluetoothConnectionHandler;
		// The listener is a single static field, so the controller registered last receives every
		// handler event.
		BluetoothConnectionSingleton.BluetoothReceiveCmdListener = this;
		
		setup();
    }
    
    /**
     * The result comes back through injectOnActivityResult as REQUEST_LISTEN_DEVICE.
     */
    private void startEstablishActivity(){   	
		Intent intent = new Intent(mActivity, ServerListeningActivity.class);		
		mActivity.startActivityForResult(intent, REQUEST_LISTEN_DEVICE);
	}

	/**
	 * DeviceListActivity returns the picked address under EXTRA_DEVICE_ADDRESS, which is read back
	 * for REQUEST_CONNECT_DEVICE.
	 */
	private void startJoinActivity(){
		Intent serverIntent = new Intent(mActivity, DeviceListActivity.class);
		mActivity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	/*
	 * OnActivityResult forwarded from the host activity
	 */
	public void injectOnActivityResult(int aRequestCode, int aResultCode, Intent aData){
		// Re-registers so that events reach this controller even if another instance replaced the
		// static listener while the started activity was in front.
		BluetoothConnectionSingleton.BluetoothReceiveCmdListener = this;
		switch (aRequestCode) {
			case REQUEST_CONNECT_DEVICE:
				if (aResultCode == Activity.RESULT_OK) {
					Bundle extras = aData.getExtras();
					String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// The client handler later sees the state-connected message and calls
					// onConnected(false), so the UI is not switched here.
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
					BluetoothConnectionSingleton.Client.connect(device);
				}
				break;
			case REQUEST_LISTEN_DEVICE:
				BluetoothConnectionSingleton.BluetoothReceiveCmdListener = this;
				if (aResultCode == Activity.RESULT_OK){
					// On the listening path, RESULT_OK is treated as an established server-side
					// connection, so the UI switches right away with isServer true.
					onConnected(true);
				}
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (aResultCode == Activity.RESULT_OK && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
	            	// Bluetooth is now enabled, so set up a session
					startBluetoothConnectionActivity();
				} else{
					// User did not enable Bluetooth or an error occurred
					Toast.makeText(mActivity, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					
					// The same "Request" extra as in setup tells this activity's caller why it
					// finished.
					Intent result = new Intent();
					result.putExtra("Request", "bluetoothNotAvailable");
					mActivity.setResult(Activity.RESULT_OK, result);
					mActivity.finish(); // Finish the activity
				}
			default:
				break;
		}	
	}
	
	private void startBluetoothConnectionActivity()
	{
		// Shows the connection panel and hides the control panel until a connection exists;
		// onConnected reverses both.
		LinearLayout connectPanel = (LinearLayout)mActivity.findViewById(R.id.connectionPanel);
		connectPanel.setVisibility(View.VISIBLE);
		mBluetoothConnectionHandler.setControlPanelVisible(false);
	}
	
	protected void setup() {
		//Device does not support Bluetooth
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth support.
		if (bluetoothAdapter == null) {
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.bluetoothNotAvailable) , Toast.LENGTH_LONG).show();

			Intent result = new Intent();
			result.putExtra("Request", "bluetoothNotAvailable");
			mActivity.setResult(Activity.RESULT_OK, result);
			mActivity.finish(); // Finish the activity
		} else{
			// If Bluetooth is off, the panel is shown only after the REQUEST_ENABLE_BT result
			// arrives in injectOnActivityResult.
			if (bluetoothAdapter.isEnabled()) {
				startBluetoothConnectionActivity();
			} else{
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}

			// Initialize the buttons with a listener for click events
			Button establishButton = (Button) mActivity.findViewById(R.id.buttonEstablish);
			establishButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startEstablishActivity();
				}
			});

			// Initialize the buttons with a listener for click events
			Button joinButton = (Button) mActivity.findViewById(R.id.buttonJoin);
			joinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startJoinActivity();
				}
			});

			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.bluetoothNotAvailable) , Toast.LENGTH_LONG).show();
				mActivity.finish();
				return;
			} else {
				BluetoothConnectionSingleton.BluetoothReceiveCmdListener = this;
				// Services are created once and reused by later controllers; each posts to its own
				// handler, which is how events are tagged as server or client.
				if (BluetoothConnectionSingleton.Server == null) {
					// Initialize the BluetoothChatService to perform bluetooth connections
					BluetoothConnectionSingleton.Server = new BluetoothChatService( mActivity, BluetoothConnectionSingleton.ServerHandler);
				}
				if (BluetoothConnectionSingleton.Client == null) {
					// Initialize the BluetoothChatService to perform bluetooth connections
					BluetoothConnectionSingleton.Client = new BluetoothChatService( mActivity, BluetoothConnectionSingleton.ClientHandler);
				}
			}
		}
	}
	
	@Override
	public void onConnected(boolean isServer) {
		LinearLayout connectPanel = (LinearLayout)mActivity.findViewById(R.id.connectionPanel);
		connectPanel.setVisibility(View.GONE);
		mBluetoothConnectionHandler.setControlPanelVisible(true);
		mBluetoothConnectionHandler.onConnected(isServer);
	}
	
	@Override  
	public void handleReceiveCmd(boolean isServer, byte[] readBuf, int length){
		// The length comes from the message's arg1 and is passed through unchanged.
		mBluetoothConnectionHandler.handleReceiveCmd(isServer, readBuf, length);
	}

	@Override
	public void onDisconnected(boolean isClient) {
		// The flag is passed through as received: the server handler sends true, the client
		// handler false.
		mBluetoothConnectionHandler.onDisconnected(isClient);
	}

	@Override
	public void onToast(String toast) {
		mBluetoothConnectionHandler.onToast(toast);
	}
	
}
