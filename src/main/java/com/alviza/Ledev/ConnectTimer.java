package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.LogUtils;

public class ConnectTimer implements  Runnable {
	KwBleEvHandler mKwBleEvHandler = null;
	KwBLEDevice mBLEDevice = null;
	KwBLEManager mKwBLEManager = null;
	private boolean TimeOver = false;
	
	public ConnectTimer(KwBleEvHandler handler,KwBLEDevice BLEDevice,KwBLEManager param) {
		mKwBleEvHandler = handler;
		mBLEDevice = BLEDevice;
		mKwBLEManager = param;
		TimeOver = false;
	}
	
	@Override
	public void run() {
		TimeOver = true;
		if(mKwBleEvHandler == null || mBLEDevice == null || 
				mBLEDevice.connectstatus != 7
				) {
			return;
		}
		mBLEDevice.connectstatus = 0;
		mBLEDevice.requestConnectGatt();
		LogUtils.i("connect time over");
	}
	
	public boolean isTimeOver() {
		return TimeOver;
	}

}
