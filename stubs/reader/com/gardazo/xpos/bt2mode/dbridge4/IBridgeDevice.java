/*
 * Stand-in for the card reader's SDK (a Bluetooth device, not available here): the device record
 * that ConnectionManager and ConnectedThread keep for a connected reader.
 */
package com.gardazo.xpos.bt2mode.dbridge4;

import android.bluetooth.BluetoothDevice;

public class IBridgeDevice {
	private final BluetoothDevice device;
	private boolean connected;
	/** The last bytes read from the device and their count. */
	byte[] buffer;
	int length;

	IBridgeDevice(BluetoothDevice device) {
		this.device = device;
	}

	public String getDeviceName() {
		return device.getName();
	}

	boolean isReady() {
		return connected;
	}

	void setConnected(boolean connected) {
		this.connected = connected;
	}

	/** One device per Bluetooth address. */
	@Override
	public boolean equals(Object o) {
		return o instanceof IBridgeDevice && ((IBridgeDevice) o).device.getAddress().equals(device.getAddress());
	}

	@Override
	public int hashCode() {
		return device.getAddress().hashCode();
	}
}
