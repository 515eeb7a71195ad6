package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
class ConnectedThread extends Thread {
	/**
	 * Tag used for all log output from this class.
	 */
	private static final String TAG = "IBridgeConnectedThread";

	private final BluetoothSocket socket;
	private final IBridgeDevice device;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	/**
	 * The socket connect handler
	 */
	private final IBridgeAdapter.EventHandler handler;
	private boolean cancelled = false;
	
	private static final int BUFFER_SIZE = 65536;
	private byte[] buffer;
	
	/**
	 * listener of receiving data from device
	 */
	private ArrayList<IBridgeAdapter.DataReceiver> receivers;

	/**
	 * Initialize the socket connected thread and input output stream.
	 * 
	 * @param socket
	 *            The connect socket
	 * @param device
	 *            The connected device
	 * @param handler
	 *            The handler notified of connection events
	 * @param receivers
	 *            Listeners of received data
	 */
	public ConnectedThread(BluetoothSocket socket, IBridgeDevice device, IBridgeAdapter.EventHandler handler,
			ArrayList<IBridgeAdapter.DataReceiver> receivers) {
		Log.d(TAG, "create ConnectedThread: " + device.getDeviceName());
		this.socket = socket;
		this.device = device;

		// Locals let each final stream field be assigned exactly once after the try; if the lookup
		// throws, the fields stay null.
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		this.handler = handler;
		this.receivers = receivers;
		buffer = new byte[BUFFER_SIZE];
		// Get the sockets input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "temp sockets not created", e);
		}
		inputStream = tmpIn;
		outputStream = tmpOut;
		cancelled = false;
	}

	public void run() {
		Log.i(TAG, "BEGIN mConnectedThread");
		// This 1024-byte array is separate from the 64 KB field, which only write() uses. The same
		// array is refilled by every read, so device.buffer and the array handed to receivers
		// change on the next read.
		byte[] buffer = new byte[1024];
		int bytes; // bytes returned from read()
		// Keep listening to the InputStream while connected
		while (true) {
			try {
				// Read from the InputStream
				bytes = inputStream.read(buffer);
				// copy the received buffer to the device
				device.buffer = buffer;
				device.length = bytes;
				if (receivers != null) {
					// Dispatch runs on a snapshot, so receivers added or removed during this pass
					// don't change the list being looped over.
					ArrayList<IBridgeAdapter.DataReceiver> listeners =
							(ArrayList<IBridgeAdapter.DataReceiver>) receivers
									.clone();
					final int numListeners = listeners.size();
					for (int i = 0; i < numListeners; i++) {
						IBridgeAdapter.DataReceiver receiver = listeners.get(i);
						// notify the listener only when the device is ready.
						if (device.isReady()) {
							// Data read while the device is not ready is not delivered to anyone.
							receiver.onDataReceived(device, device.buffer,
									device.length);
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
				// An IOException is the only way out of the loop; the thread ends after reporting
				// the loss.
				handleConnectionLost(e.getMessage());
				break;
			}
		}
	}

	/**
	 * Handler connection lost.
	 */
	private void handleConnectionLost(String exceptionMsg) {
		// Mark the device as disconnected
		if (device != null) {
			device.setConnected(false);
		}
		// Send a connection lost message to the handler
		Message msg = handler
				.obtainMessage(2);
		// Message code 2 carries the device and the exception text in the "exception" extra.
		msg.obj = device;
		Bundle bundle = new Bundle();
		bundle.putString("exception", exceptionMsg);
		msg.setData(bundle);
		handler.sendMessage(msg);

		// close socket if it is not cancelled.
		if (!cancelled) {
			// cancel() has already closed the socket, so it is closed here only when the loss was
			// not caused by cancel().
			closeSocket(socket);
		}
	}

	/**
	 * Write to the connected OutStream.
	 * 
	 * @param buf
	 *            The bytes to write
	 */
	public void write(byte[] buf, int length) {
		try {
			// The data is sent in pieces of at most 1024 bytes, each copied into the 64 KB field buffer.
			IBridgeAdapter.log("write data in Connections's ConnectionThread:" + length);
			for (int off = 0; off < length; off += 1024) {
				int len = Math.min(length - off, 1024);
				System.arraycopy(buf, off, buffer, 0, len);
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
		} catch (IOException e) {
			// A write failure is reported with code 32. The connection stays open and the read
			// loop continues.
			Message msg = handler.obtainMessage(32);
			msg.obj = device;
			Bundle bundle = new Bundle();
			bundle.putString("exception", e.getMessage());
			msg.setData(bundle);
			handler.sendMessage(msg);
			IBridgeAdapter.log("Exception during write");
			Log.e(TAG, "Exception during write", e);
		}
	}

	/**
	 * cancel the connected socket.
	 */
	public void cancel() {
		// The flag is set before closing, so the read thread's resulting IOException does not
		// close the socket a second time.
		cancelled = true;
		closeSocket(socket);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof ConnectedThread) {
			ConnectedThread conn = (ConnectedThread) o;
			// Two threads count as equal when their devices are equal.
			result = conn.device.equals(this.device);
		}
		return result;
	}

	public IBridgeDevice getDevice() {
		return device;
	}
	/**
	 * close socket
	 * 
	 * @param socket
	 *            client blue socket
	 */
	static void closeSocket(BluetoothSocket socket) {
		// A null socket is ignored. Each stream and the socket are closed in separate try blocks,
		// so one failure doesn't skip the rest.
		if (socket != null) {
			// input stream
			try {
				InputStream inputStream = socket.getInputStream();
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			}

			// output stream
			try {
				OutputStream outputStream = socket.getOutputStream();
				if (outputStream != null) {
					outputStream.close();
				}

			} catch (IOException oe) {
				oe.printStackTrace();
			}

			// blue socket
			try {
				socket.close();
			} catch (IOException se) {
				se.printStackTrace();
			}
		}
	}
}
