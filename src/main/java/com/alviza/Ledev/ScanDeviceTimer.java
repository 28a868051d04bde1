/*
 * Fires once when a scan has run too long. If discovery is still active, it stops the classic
 * discovery or the BLE scan, depending on the mode set by setScanMode, and reports a connect
 * failure with the scan-timeout reason. It always clears the manager's discovery flag, and
 * isHasTimeOver reports that it ran.
 */
package com.alviza.Ledev;

import com.alviza.KwBleEvHandler;
import com.alviza.utils.LogUtils;

public class ScanDeviceTimer implements Runnable{
	public static final int BLE_SCAN_MODE = 1;
	public static final int ORDINARY_SCAN_MODE = 2;
	public static final int SCAN_TIMEOVER_VAL = 13000;
	
	
	KwBLEManager mKwBLEManager;
	private KwBleEvHandler mKwBleEvHandler = null;
	private int scan_mode = BLE_SCAN_MODE;
	public ScanDeviceTimer(KwBLEManager kwblemanager,KwBleEvHandler handler){
		mKwBLEManager = kwblemanager;
		mKwBleEvHandler = handler;
		isTimeOver = false;
	}
	private boolean isTimeOver ;

	@Override
	public void run() {
		LogUtils.i("scan run Timer "); 
		isTimeOver = true;
		if(mKwBLEManager.isDiscoverying()){
			if(scan_mode == ORDINARY_SCAN_MODE){
				mKwBLEManager.closeBtDiscovery();
			}else
				mKwBLEManager.stopScanBLE();
			LogUtils.i("scan timeover ");
			mKwBleEvHandler.handleMessage(LocalBleDevice.CONNECT_FAILED_EVENT, LocalBleDevice.SCAN_TIMER_OVER, 0);
		}
		mKwBLEManager.updataDiscoveryStatus(false);
	}
	
	public boolean isHasTimeOver(){
		return isTimeOver;
	}
	
	public void setScanMode(int mode){
		scan_mode = mode;
	}
	
}
