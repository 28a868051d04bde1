/*
 * A Runnable that ends a bond attempt still pending when it runs: it resets the device to
 * START_STATUS and, if no bond was created, reports a connect failure to the manager and to the
 * event handler.
 */
package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.LogUtils;

public class BondTimer implements  Runnable {
	KwBleEvHandler mKwBleEvHandler = null;
	KwBLEManager mKwBLEManager = null;
	public KwBLEDevice mBLEDevice = null;
	public boolean startTimer = false;
	
	public BondTimer(KwBleEvHandler handler,KwBLEDevice device,KwBLEManager kwblemanager) {
		mKwBleEvHandler = handler;
		mBLEDevice = device;
		mKwBLEManager = kwblemanager;
	}
	
	@Override
	public void run() {
		// Cleared first, so the flag shows the timer is no longer pending even when run returns
		// early.
		startTimer = false;
		if(mKwBleEvHandler == null || mKwBLEManager == null || mBLEDevice.bondstatus != LocalBleDevice.DEVICE_BONDING) {
			return;
		}
		LogUtils.i("create bond timerover");
		mBLEDevice.bondstatus = LocalBleDevice.START_STATUS;
		if(mBLEDevice.isCreateBond() == false) {
			mKwBLEManager.onConnectFailed(mBLEDevice.getDevice());
			mKwBLEManager.cancelbondprocess(mBLEDevice.getDevice());
			mKwBleEvHandler.handleMessage(LocalBleDevice.CONNECT_FAILED_EVENT,0,100);
		}
		
	}

}
