package com.evlatro.bluetooth;

import android.os.Handler;
import android.os.Message;

/**
 * Static holder for the two services and the single listener that receives their events.
 */
public class BluetoothConnectionSingleton {

	// Member object for the bt services
	public static BluetoothChatService Server = null;
	public static BluetoothChatService Client = null;

	public static BluetoothReceiveCmdListener BluetoothReceiveCmdListener = null;

	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class. That
	 * thread must be a looper thread, such as the UI thread. Unlisted message codes are ignored.
	 */
	public static final Handler ServerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: // data received
					// Any exception from the listener or from the cast is discarded so that one
					// bad message does not stop event handling.
					try {
						if(BluetoothReceiveCmdListener != null){
							// arg1 is the count of valid bytes. The buffer may be longer.
							BluetoothReceiveCmdListener.handleReceiveCmd(true, (byte[])msg.obj, msg.arg1);
						}
					} catch (Exception e) {
					}
					break;
				case 4: // connected
					if(BluetoothReceiveCmdListener != null){
						BluetoothReceiveCmdListener.onConnected(true);
					}
					break;
				case 6: // stream disconnected
					if(BluetoothReceiveCmdListener != null){
						BluetoothReceiveCmdListener.onDisconnected(true);
					}
					break;
			}
		}
	};
	/**
	 * Unlike ServerHandler, this handler reports a connection through a state change (what 1, arg1
	 * 3), and it also relays toasts.
	 */
	public static final Handler ClientHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // state change
					switch (msg.arg1) {
						case 3: // state connected
							if(BluetoothReceiveCmdListener != null){
								BluetoothReceiveCmdListener.onConnected(false);
							}
							break;
					}
					break;
				case 2: // data received
					try {
						if(BluetoothReceiveCmdListener != null){
							BluetoothReceiveCmdListener.handleReceiveCmd(false, (byte[])msg.obj, msg.arg1);
						}
					} catch (Exception e) {
					}
					break;
				case 5: // toast
					if(BluetoothReceiveCmdListener != null){
						String toast = msg.getData().getString("toast");
						BluetoothReceiveCmdListener.onToast(toast);
					}
					break;
				case 6: // stream disconnected
					if(BluetoothReceiveCmdListener != null){
						BluetoothReceiveCmdListener.onDisconnected(false);
					}
					break;
			}
		}
	};

	/**
	 * Sends a message.
	 * @param isServer Whether to send through the server or the client service.
	 * @param message A string of text to send.
	 * @return true if the message was sent.
	 */
	public static boolean sendBTMessage(boolean isServer, String message) {
		// Null until setup has run.
		BluetoothChatService chatService = (isServer)?Server:Client;
		boolean bResult = false;
		// Check that we're actually connected before trying anything
		if (chatService != null) {
			// State 3 counts as connected, matching the client state-change check.
			if (chatService.getState() == 3) {
				// Check that there's actually something to send
				if (message.length() > 0) {
					// Get the message bytes and tell the BluetoothChatService to write
					byte[] send = message.getBytes();
					chatService.write(send);
					bResult = true;
				}
			}
		}
		return bResult;
	}

}
