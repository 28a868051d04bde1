/*
 * A Runnable that acts on a GATT connection still unfinished when it runs. If the manager finds
 * the device not connected, it closes a gatt left in service discovery and reports
 * CONNECT_FAILED_EVENT. Otherwise the app closes the connection, passing true when the name is
 * accepted or the device's check passed.
 */
package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class ConnectGattTimer implements  Runnable {
	KwBleEvHandler mKwBleEvHandler = null;
	KwBLEDevice mBLEDevice = null;
	KwBLEManager mKwBLEManager = null;
	
	private boolean TimeOver = false;
	
	public ConnectGattTimer(KwBleEvHandler handler,KwBLEDevice BLEDevice,KwBLEManager kwblemanager) {
		mKwBleEvHandler = handler;
		mBLEDevice = BLEDevice;
		mKwBLEManager = kwblemanager;
		TimeOver = false;
	}
	
	@Override
	public void run() {
		TimeOver = true;
		// TimeOver is set before this test, so isTimeOver reports true even when the device
		// already reached GATT_CONNECT_CHECK or GATT_CONNECTED and nothing else happens.
		if(mKwBleEvHandler == null || mBLEDevice == null || 
		   mBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECT_CHECK ||
			mBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTED)
			return;
		LogUtils.v("BleGattConnect connect timeover"+",BT_Name:"+mBLEDevice.getName());
		if(mKwBLEManager.isHaveConnnected(mBLEDevice.getDevice()) == false) {
			LogUtils.v("isHaveConnnected return false");
			if(mBLEDevice.gattconnectstatus == LocalBleDevice.GATT_DISCOVERY_SERVICE ) {
				mBLEDevice.closeGatt();
			}
			mKwBLEManager.onConnectFailed(mBLEDevice.getDevice());
			mKwBleEvHandler.handleMessage(LocalBleDevice.CONNECT_FAILED_EVENT,0,0);
		}
		else {
			if(KwBLEUtils.isKwBLEDevice(mBLEDevice.getName()) || mBLEDevice.isCheckPass()) {
				mBLEDevice.appCloseGattConnect(true);
			}
			else {				
				mBLEDevice.appCloseGattConnect(false);
			}
		}
	}
	
	public boolean isTimeOver() {
		return TimeOver;
	}

}
