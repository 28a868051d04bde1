/*
 * A Runnable used as a timeout for notification setup: when run, it clears status and, if the
 * callback's device is still not GATT-connected, has that device close its GATT connection;
 * otherwise it just logs.
 */
package com.alviza.Ledev;

import com.alviza.utils.LogUtils;

public class NotifyTimer implements Runnable{
	KwBLEGattCallback mKwBLEGattCallback = null ;
	public boolean status = false;
	public NotifyTimer(KwBLEGattCallback gattcb){
		mKwBLEGattCallback = gattcb;
		status = false;
	}

	@Override
	public void run() {
		status = false;
		if(mKwBLEGattCallback != null){
			KwBLEDevice mKwBLEDevice = mKwBLEGattCallback.getKwBLEDevice();
			if(mKwBLEDevice != null){
				 if(mKwBLEDevice.gattconnectstatus != LocalBleDevice.GATT_CONNECTED){
					 LogUtils.v("spp notify timer out");
					 mKwBLEDevice.appCloseGattConnect(true);
				 }else{
					 LogUtils.i("notify finish,exit timer");
				 }
				 return;
			}
		}
		// Reached only when the callback or its device is null.
		LogUtils.v("NotifyTimer error");
	}
	
}
