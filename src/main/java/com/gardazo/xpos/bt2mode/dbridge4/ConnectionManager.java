package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the connection of devices. And it is responsible for 
 * notifying the state of connected and lost.
 *
 */
final class ConnectionManager {
	/**
	 * Holds at most one thread per device, because add() replaces any existing entry. Every list
	 * access is meant to hold lock.
	 */
	private class ConnectionList {
		private List<ConnectedThread> connections;

		private byte[] lock;

		public ConnectionList() {
			connections = new ArrayList<ConnectedThread>();
			// An empty array serves only as the monitor for lock.
			lock = new byte[0];
		}

		public void write(IBridgeDevice device, byte[] buffer, int length) {
			IBridgeAdapter.log("write data in Connections:" + length);
			// A null device, a null buffer, a non-positive length or a device with no connection
			// are all silently ignored.
			if (device != null && buffer != null && length > 0) {
				ConnectedThread conn = findConnection(device);
				if (conn != null) {
					conn.write(buffer, length);
				}
			}
		}

		public void add(ConnectedThread connection) {
			// The replaced thread is only removed from the list, not cancelled.
			ConnectedThread conn = findConnection(connection.getDevice());
			if (conn != null) {
				synchronized (lock) {
					connections.remove(conn);
				}
			}
			synchronized (lock) {
				connections.add(connection);
			}
		}

		/**
		 * Linear search under the lock that returns null when no match is found. The device must
		 * not be null.
		 */
		private ConnectedThread findConnection(IBridgeDevice device) {
			ConnectedThread rt = null;
			synchronized (lock) {
				for (ConnectedThread connection : connections) {
					if (device.equals(connection.getDevice())) {
						rt = connection;
						break;
					}
				}
			}
			return rt;
		}

		public void clear() {
			synchronized (lock) {
				connections.clear();
			}
		}

		/**
		 * Cancels every thread, then empties the list.
		 */
		public void cancelAll() {
			synchronized (lock) {
				for (ConnectedThread connection : connections) {
					if (connection != null) {
						connection.cancel();
					}
				}
				connections.clear();
			}
		}
	}

	private ConnectionList connectionList;

	/**
	 * The socket connect handler
	 */
	private IBridgeAdapter.EventHandler handler;

	/**
	 * listener of receiving data from device
	 */
	private ArrayList<IBridgeAdapter.DataReceiver> receivers = new ArrayList<IBridgeAdapter.DataReceiver>();

	/**
	 * constructor
	 * @param handler the handler used to receiver message via it.
	 */
	public ConnectionManager(IBridgeAdapter.EventHandler handler) {
		this.handler = handler;
		connectionList = new ConnectionList();
		connectionList.clear();
	}

	/**
	 * add receiver when you want to create or connect to a device.
	 * @param receiver listener of receiving
	 */
	void addReceiver(IBridgeAdapter.DataReceiver receiver) {
		// Duplicate receivers are ignored.
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	/**
	 * remove receiver if you no longer use the resource of created device or
	 * connected device.
	 * @param receiver listener of receiving
	 */
	void removeReceiver(IBridgeAdapter.DataReceiver receiver) {
		if (receivers != null) {
			receivers.remove(receiver);
		}
	}

	void releaseConnection(IBridgeDevice device) {
		ConnectedThread conn = connectionList.findConnection(device);
		IBridgeAdapter.log("try to release connection:" + conn);
		if (conn == null) {
			IBridgeAdapter.log("The device[" + device + "] may has been closed.");
		} else {
			// The cancelled thread stays in the list until a later connected() for the same device
			// replaces it.
			conn.cancel();
		}
	}

	void write(IBridgeDevice device, byte[] buffer, int length) {
		connectionList.write(device, buffer, length);
	}

	void connected(BluetoothSocket socket, IBridgeDevice device) {
		if (device != null) {
			device.setConnected(true);
		}
		IBridgeAdapter.log("connected:" + device + "socket:" + socket);
		// The thread shares this receivers list, so later add or remove calls reach it, also when
		// no receiver was added before the connection.
		ConnectedThread connection = new ConnectedThread(socket, device,
				handler, receivers);
		connection.start();
		connectionList.add(connection);
		// Send the connected device to the handler
		Message msg = handler.obtainMessage(1);
		msg.obj = device;
		handler.sendMessage(msg);
		IBridgeAdapter.log("connected, after send message.");
	}

	void cancelAll() {
		connectionList.cancelAll();
	}
}
