/*
 * Stand-in for the card reader's SDK (a Bluetooth device, not available here): opens the serial
 * link to the reader and hands it to ConnectionManager, which reports on the EventHandler
 * (message 1 connected, 2 lost).
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class IBridgeAdapter {
	/** Serial Port Profile. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final ConnectionManager connectionManager;

	public IBridgeAdapter(EventHandler handler) {
		connectionManager = new ConnectionManager(handler);
	}

	public static void log(String msg) {
		Log.d("IBridgeAdapter", msg);
	}

	/** Opens an RFCOMM socket to the device with this address and hands it to ConnectionManager. */
	public void connectDevice(String address) throws IOException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
		connectionManager.connected(socket, new IBridgeDevice(device));
	}

	public void disconnectDevice(String address) {
		connectionManager.releaseConnection(new IBridgeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
	}

	public void disconnectAll() {
		connectionManager.cancelAll();
	}

	public static class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}
	}

	public interface DataReceiver {
		void onDataReceived(IBridgeDevice device, byte[] data, int length);
	}
}
