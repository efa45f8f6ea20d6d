/*
 * Callbacks a host screen implements to receive connection events and toggle its panels.
 */
package com.evlatro.bluetooth;

public interface BluetoothConnectionHandler extends BluetoothReceiveCmdListener{

	public void setControlPanelVisible(boolean isVisible);
	public void updateConnectionStausUI();
}
