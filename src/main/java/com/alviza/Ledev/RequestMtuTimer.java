/*
 * Runs a bounded retry loop that asks the GATT connection for a larger MTU, then waits on a shared
 * lock until onMtuChanged reports the outcome or the wait times out. Both onMtuChanged and exit
 * wake the waiting thread. The loop ends on success, after the fourth attempt, on exit, or when
 * there is no GATT, and afterwards clears the device's in-progress MTU flag.
 */
package com.alviza.Ledev;

import android.bluetooth.BluetoothGatt;

import com.obvabex.ledata.KwBLERunnable;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class RequestMtuTimer extends KwBLERunnable{
	final int REQUEST_TIMES = 3;
	final Object mObject = new Object();
	BluetoothGatt mBluetoothGatt = null;
	boolean active;
	
	boolean requestStatus = false;
	KwBLEDevice mKwBLEDevice = null;
	public RequestMtuTimer(BluetoothGatt gatt,KwBLEDevice device){
		mBluetoothGatt = gatt;
		requestStatus = false;
		active = true;
		setRunnableType(KwBLERunnable.RUNABLE_TYPE_REQ_MTU_SIZE);
		mKwBLEDevice = device;
		if(mKwBLEDevice != null){
			setDeviceId(mKwBLEDevice.getDeviceId());
		}
	}
	
	
	public boolean requestMtu(int Mtu){
		return mBluetoothGatt.requestMtu(Mtu);
	}
	
	public void onMtuChanged(int Mtu,int status){
		if(status == BluetoothGatt.GATT_SUCCESS){
			LogUtils.v("onMtuChanged Mtu success!");
			this.requestStatus = true;
		}else{
			LogUtils.v("onMtuChanged "+status);
			this.requestStatus = false;
		}
		synchronized (mObject) {
			mObject.notify();
		}
	}

	@Override
	public void run() {
		super.run();
		long times = 0 ;
		long sleep = 0 ;
		while(active){
			LogUtils.i("start request Mtu");
			if(mBluetoothGatt == null){
				LogUtils.v("requestMtu mBluetoothGatt == null");
				break;
			}
			
			
			// If the stack accepts the request, the loop waits up to 4000 ms for its callback; if
			// it refuses, the loop retries after 500 ms.
			if(requestMtu(KwBLEUtils.REQUEST_MTU_SIZE)){
				LogUtils.v("init requestMtu success");
				sleep = 4000;
			}else{
				LogUtils.v("init requestMtu failed");
				sleep = 500;
			}
			times ++;
			synchronized (mObject) {
				try {
					// Checking active again under the lock means an exit() that already ran skips
					// the wait instead of sleeping.
					if(active){
						mObject.wait(sleep);
					}else
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// times is counted before this check, so the fourth attempt (times 4) ends the loop;
			// this check comes before requestStatus is read.
			if(times>REQUEST_TIMES){
				LogUtils.v("request Timeover");
				break;
			}
			if(requestStatus){
				LogUtils.v("rquest Success exit!");
				break;
			}
		}
		active = false;
		mKwBLEDevice.requestMtu_doing = false;
		LogUtils.v("RequestMtu exited!");
	}
	
	public void exit(){
		active = false;
		synchronized (mObject) {
			mObject.notify();
		}
	}
	
	
	
}
