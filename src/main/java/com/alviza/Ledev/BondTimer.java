package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.LogUtils;

public class BondTimer implements  Runnable {
	KwBleEvHandler mKwBleEvHandler = null;
	KwBLEManager mKwBLEManager = null;
	public KwBLEDevice mBLEDevice = null;
	public boolean startTimer = false;
	
	public BondTimer(KwBleEvHandler handler,KwBLEDevice device,KwBLEManager param) {
		mKwBleEvHandler = handler;
		mBLEDevice = device;
		mKwBLEManager = param;
	}
	
	@Override
	public void run() {
		startTimer = false;
		if(mKwBleEvHandler == null || mKwBLEManager == null || mBLEDevice.bondstatus != 6) {
			return;
		}
		LogUtils.i("create bond timerover");
		mBLEDevice.bondstatus = 0;
		if(mBLEDevice.isCreateBond() == false) {
			mKwBLEManager.onConnectFailed(mBLEDevice.getDevice());
			mKwBLEManager.cancelbondprocess(mBLEDevice.getDevice());
			mKwBleEvHandler.handleMessage(23,0,100);
		}
		
	}

}
