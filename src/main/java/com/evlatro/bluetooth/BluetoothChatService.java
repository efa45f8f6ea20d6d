/*
 * Manages one RFCOMM link through worker threads, of which at most one is current at a time. start
 * and connect first cancel whatever runs, then open a listening or outgoing socket on a fresh
 * thread. On success, either thread calls connected, which swaps in a reading thread. State and
 * thread fields are guarded by the service's lock, and each thread checks it is still current
 * before touching them, so a superseded thread only closes its socket. Every state change, read
 * and failure reaches the owner through the Handler.
 */
package com.evlatro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evlatro.applications.lighting.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * One RFCOMM link. The Server instance listens for one incoming connection (start), the Client
 * instance connects to one device (connect).
 * States: 0 none, 1 listening, 2 connecting, 3 connected.
 * Messages to the Handler: 1 state change (arg1 the new state), 2 bytes read (arg1 the count, obj
 * the buffer), 4 a link is up, 5 a toast (Bundle key "toast"), 6 the link's stream was lost.
 */
public class BluetoothChatService {

	private static final String NAME = "FlashLight";
	private static final UUID MY_UUID = UUID
			.fromString("d9cb0ed7-e887-4364-bcc0-6f04d5dfe245");

	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private AcceptThread mAcceptThread = null;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;
	/**
	 * Changed only through setState, so the Handler is told of every transition.
	 */
	private int mState = 0;

	public BluetoothChatService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// The message is posted now but handled later on the Handler's thread, so by then mState
		// may have moved on.
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	/**
	 * Listens for one incoming connection.
	 */
	public synchronized void start() {
		cancelThreads();
		try {
			// If the listening socket cannot be opened, no thread runs and the state drops to 0
			// without a toast.
			mAcceptThread = new AcceptThread(
					mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID));
		} catch (IOException e) {
			setState(0);
			return;
		}
		setState(1);
		mAcceptThread.start();
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		try {
			mConnectThread = new ConnectThread(
					device.createRfcommSocketToServiceRecord(MY_UUID));
		} catch (IOException e) {
			// A socket that cannot even be created is reported like a failed connect: state 0 and
			// a toast.
			connectionFailed();
			return;
		}
		// State 2 is set before the thread starts, so the thread's own later state changes always
		// come after it.
		setState(2);
		mConnectThread.start();
	}

	public synchronized void stop() {
		cancelThreads();
		setState(0);
	}

	/**
	 * Does nothing unless a link is up.
	 */
	public void write(byte[] out) {
		ConnectedThread connectedThread;
		synchronized (this) {
			if (mState != 3)
				return;
			connectedThread = mConnectedThread;
		}
		// The current thread is read under the lock but the write happens outside it, so a slow
		// write does not block the other synchronized methods.
		connectedThread.write(out);
	}

	private synchronized void connected(BluetoothSocket socket) {
		// This also closes a current server socket, so each start accepts at most one incoming
		// connection.
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(3);
		// Sent after the state-change message, so the owner sees state 3 before the link-up
		// notice.
		mHandler.obtainMessage(4).sendToTarget();
	}

	/**
	 * Callers must hold the service's lock; every caller is synchronized.
	 */
	private void cancelThreads() {
		// Each thread reports only while it is still the current one, so a cancelled thread
		// stays silent.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void connectionFailed() {
		setState(0);
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		// The toast text is the connectFailed string resource, looked up with the constructor's
		// context.
		bundle.putString("toast", mContext.getString(R.string.connectFailed));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void close(Closeable closeable) {
		try {
			// Close errors are dropped because every caller is already tearing the socket down.
			closeable.close();
		} catch (IOException e) {
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mmServerSocket = serverSocket;
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			try {
				socket = mmServerSocket.accept();
			} catch (IOException e) {
			}
			// The lock is taken only after accept returns, so cancel can run while accept blocks.
			synchronized (BluetoothChatService.this) {
				if (mAcceptThread != this) {
					if (socket != null)
						close(socket);
				} else if (socket != null) {
					connected(socket);
				} else {
					// accept failed while this thread was still current: it clears itself and
					// reports state 0, with no toast, unlike a failed connect.
					mAcceptThread = null;
					setState(0);
				}
			}
		}

		void cancel() {
			// Closing the server socket alone may not wake a blocked accept().
			interrupt();
			close(mmServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@Override
		public void run() {
			// Discovery slows a connection down.
			mAdapter.cancelDiscovery();
			boolean isConnected = true;
			try {
				mmSocket.connect();
			} catch (IOException e) {
				isConnected = false;
				close(mmSocket);
			}
			synchronized (BluetoothChatService.this) {
				// A cancelled thread already had its socket closed by cancel, so it exits without
				// reporting.
				if (mConnectThread != this)
					return;
				// Cleared first so that connected() leaves this socket open.
				mConnectThread = null;
				if (isConnected)
					connected(mmSocket);
				else
					connectionFailed();
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream inStream = mmSocket.getInputStream();
				while (true) {
					// A fresh buffer on every read, because the array goes to the Handler and is
					// read later on another thread; a shared one could be overwritten by the next
					// read.
					byte[] buffer = new byte[1024];
					int bytes = inStream.read(buffer);
					// -1 means the far side closed the stream; it ends the loop the same way an
					// IOException does.
					if (bytes < 0)
						break;
					mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
			}
			synchronized (BluetoothChatService.this) {
				// Only the current reader reports the loss, clearing itself, closing its socket,
				// then sending state 0 and message 6; a reader replaced by connected or stop stays
				// silent.
				if (mConnectedThread == this) {
					mConnectedThread = null;
					close(mmSocket);
					setState(0);
					mHandler.obtainMessage(6).sendToTarget();
				}
			}
		}

		void write(byte[] buffer) {
			// A failed write shows up as a lost stream on the reading side.
			try {
				mmSocket.getOutputStream().write(buffer);
			} catch (IOException e) {
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}
}
