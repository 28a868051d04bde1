/*
 * A Runnable that asks a gatt to discover services, trying up to three times and pausing up to 500
 * ms after each failed try. exit wakes a pause and stops further tries, and init must supply the
 * gatt and clear the exit flag first.
 */
package com.alviza.Ledev;

import android.bluetooth.BluetoothGatt;

import com.obvabex.ledata.KwBLERunnable;
import com.alviza.utils.LogUtils;

public class DiscoveryGattService  extends KwBLERunnable {
	
	BluetoothGatt mBluetoothGatt = null;
	final Object mlock = new Object();
	
	boolean isExited = false;

	public  void init(BluetoothGatt btGatt) {
		mBluetoothGatt = btGatt;
		isExited = false;
	}
	
    public void exit() {
		synchronized(mlock) {
			isExited = true;
			mlock.notify();
			LogUtils.v("discoverServices notify");
		}
	}

	@Override
	public void run() {
		// Only a runnable still in PENDING_STATUS goes on; in any other status run returns at
		// once.
		if(getStatus() != KwBLERunnable.PENDING_STATUS) {
			LogUtils.v("getStatus() != KwBLERunnable.PENDING_STATUS " + getStatus());
			return;
		}
		super.run();
		int time = 0;
		if(mBluetoothGatt != null) {
			LogUtils.v("discoverServices");
			do {
				// The lock is held around the exit check and discoverServices, and wait releases
				// it, so exit can cut a pause short; with three failures, time goes 0, 1, 2 and
				// the loop stops.
				synchronized(mlock) {
					if(isExited) {
						LogUtils.v("discoverServices exit");
						return;
					}
					boolean success = mBluetoothGatt.discoverServices();
					if(success)
						return;
					else {
						LogUtils.v("discoverServices failed;");
					}
					try {
						LogUtils.v("discoverServices mlock.wait(100);");
						mlock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}while(++time < 3);
		}
	}

}
