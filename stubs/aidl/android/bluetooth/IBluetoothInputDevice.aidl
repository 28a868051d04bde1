/*
 * Stand-in for the platform's hidden HID-host service interface, which SDK 35 lacks.
 * Only the four methods that KwBLEManager calls.
 */
package android.bluetooth;

import android.bluetooth.BluetoothDevice;

interface IBluetoothInputDevice {
	boolean connect(in BluetoothDevice device);
	boolean disconnect(in BluetoothDevice device);
	int getConnectionState(in BluetoothDevice device);
	boolean setPriority(in BluetoothDevice device, int priority);
}
