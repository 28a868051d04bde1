/*
 * Logs USB attach and detach broadcasts under TAG, naming the device taken from the intent's
 * EXTRA_DEVICE extra. It keeps no state, and other actions produce no log.
 */
package com.lanvovel.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbStatusBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "UsbStatusBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice usbDevice = intent
                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // The name is read before the action is checked, so every broadcast delivered here is
        // expected to carry a device extra.
        String deviceName = usbDevice.getDeviceName();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Log.i(TAG, "USB device is Attached: " + deviceName);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            Log.i(TAG, "USB device is Detached: " + deviceName);
        }
    }

}
