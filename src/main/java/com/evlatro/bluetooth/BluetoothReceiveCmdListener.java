/*
 * Receives events from the shared handlers: incoming bytes, connection, disconnection and toast
 * text.
 */
package com.evlatro.bluetooth;

public interface BluetoothReceiveCmdListener 
{
 public void handleReceiveCmd(boolean isServer, byte[] readBuf, int byteSize);
 public void onConnected(boolean isServer);
 public void onDisconnected(boolean isClient);
 public void onToast(String toast);
}
