package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class ConnectGattTimer implements  Runnable {
	KwBleEvHandler mKwBleEvHandler = null;
	KwBLEDevice mBLEDevice = null;
	KwBLEManager mKwBLEManager = null;
	
	private boolean TimeOver = false;
	
	public ConnectGattTimer(KwBleEvHandler handler,KwBLEDevice BLEDevice,KwBLEManager param) {
		mKwBleEvHandler = handler;
		mBLEDevice = BLEDevice;
		mKwBLEManager = param;
		TimeOver = false;
	}
	
	@Override
	public void run() {
		TimeOver = true;
		if(mKwBleEvHandler == null || mBLEDevice == null || 
		   mBLEDevice.gattconnectstatus == 3 ||
			mBLEDevice.gattconnectstatus == 1)
			return;
		LogUtils.v("BleGattConnect connect timeover"+",BT_Name:"+mBLEDevice.getName());
		if(mKwBLEManager.isHaveConnnected(mBLEDevice.getDevice()) == false) {
			LogUtils.v("isHaveConnnected return false");
			if(mBLEDevice.gattconnectstatus == 4 ) {
				mBLEDevice.closeGatt();
			}
			mKwBLEManager.onConnectFailed(mBLEDevice.getDevice());
			mKwBleEvHandler.handleMessage(23,0,0);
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
