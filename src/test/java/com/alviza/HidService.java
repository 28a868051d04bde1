package com.alviza;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothInputDevice;

import java.util.HashMap;
import java.util.Map;

/* test helper: the platform's HID host service, which connects whatever it is asked to */
public class HidService extends IBluetoothInputDevice.Stub {
	/**
	 * Tests may seed entries directly to make a device appear connected before the SDK asks.
	 */
	public final Map<String, Integer> states = new HashMap<String, Integer>();

	public synchronized boolean connect(BluetoothDevice device) {
		states.put(device.getAddress(), BluetoothProfile.STATE_CONNECTED);
		return true;
	}

	public synchronized boolean disconnect(BluetoothDevice device) {
		states.put(device.getAddress(), BluetoothProfile.STATE_DISCONNECTED);
		return true;
	}

	public synchronized int getConnectionState(BluetoothDevice device) {
		Integer state = states.get(device.getAddress());
		// An address that was never recorded reads as disconnected.
		return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
	}

	/**
	 * Accepts any priority and stores nothing.
	 */
	public boolean setPriority(BluetoothDevice device, int priority) {
		return true;
	}
}
