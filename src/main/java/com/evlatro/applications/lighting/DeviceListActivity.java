/*
 * Shows a pickable list of Bluetooth devices and returns the chosen one's address to the caller.
 * onCreate first sets a cancelled result and fills the list with bonded devices. It then registers
 * a receiver for scan results and starts discovery; the receiver appends each unbonded device it
 * is told about. A row click stops discovery, takes the address off the row's tail and finishes
 * with RESULT_OK. onDestroy stops discovery and unregisters the receiver, matching the
 * registration in onCreate.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those a Bluetooth scan finds, and finishes with RESULT_OK and the
 * picked device's address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Backs the list view; each entry is built by addDevice as the name, a newline and the
	 * address.
	 */
	private ArrayAdapter<String> mDevicesArrayAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// Leaving without a pick, such as pressing back, reports RESULT_CANCELED to the caller.
		this.setResult(Activity.RESULT_CANCELED);

		mDevicesArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		ListView deviceListView = (ListView) findViewById(R.id.device_list);
		deviceListView.setAdapter(mDevicesArrayAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mBluetoothAdapter.cancelDiscovery();

				// Each row ends with the device's 17-character address.
				String info = mDevicesArrayAdapter.getItem(position);
				Intent resultData = new Intent();
				// Only the tail is read, so the name part may be any length: a row
				// "Lamp\n00:11:22:33:44:03" yields "00:11:22:33:44:03".
				resultData.putExtra(EXTRA_DEVICE_ADDRESS,
						info.substring(info.length() - 17));
				DeviceListActivity.this.setResult(Activity.RESULT_OK, resultData);
				DeviceListActivity.this.finish();
			}
		});

		// Devices found by the scan are added while this screen lives.
		this.registerReceiver(mReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Bonded devices go in first, so they head the list and scan results follow in the order
		// found.
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device);
		}
		mBluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is cancelled here as well, because leaving by back never runs the click
		// handler that also cancels it.
		mBluetoothAdapter.cancelDiscovery();
		this.unregisterReceiver(mReceiver);
	}

	private void addDevice(BluetoothDevice device) {
		// The address must stay last and unpadded, since the click handler cuts the final 17
		// characters as the address.
		mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Paired devices are listed already.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				addDevice(device);
			}
		}
	};
}
