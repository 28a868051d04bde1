/*
 * A Runnable that, if the device is still DEVICE_CONNECTING when it runs, resets it to
 * START_STATUS and requests a GATT connection instead.
 */
package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.LogUtils;

public class ConnectTimer implements  Runnable {
	KwBleEvHandler mKwBleEvHandler = null;
	KwBLEDevice mBLEDevice = null;
	KwBLEManager mKwBLEManager = null;
	private boolean TimeOver = false;
	
	public ConnectTimer(KwBleEvHandler handler,KwBLEDevice BLEDevice,KwBLEManager kwblemanager) {
		mKwBleEvHandler = handler;
		mBLEDevice = BLEDevice;
		mKwBLEManager = kwblemanager;
		TimeOver = false;
	}
	
	@Override
	public void run() {
		// Set before the checks, so isTimeOver reports true after any run, including one that
		// returns early.
		TimeOver = true;
		if(mKwBleEvHandler == null || mBLEDevice == null || 
				mBLEDevice.connectstatus != LocalBleDevice.DEVICE_CONNECTING
				) {
			return;
		}
		mBLEDevice.connectstatus = LocalBleDevice.START_STATUS;
		mBLEDevice.requestConnectGatt();
		LogUtils.i("connect time over");
	}
	
	public boolean isTimeOver() {
		return TimeOver;
	}

}
