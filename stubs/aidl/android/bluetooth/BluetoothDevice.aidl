/* Stand-in: declares the platform's parcelable BluetoothDevice for IBluetoothInputDevice.aidl. */
package android.bluetooth; parcelable BluetoothDevice;
