/*
 * Turns on notifications for each descriptor of one GATT characteristic from a background
 * runnable. After each write it waits on a lock until writeDescriptorCallback reports the result.
 * init supplies the connection and characteristic and clears any earlier cancel. run checks that
 * the runnable is still pending, cancels the device's GATT timer and performs the writes. It then
 * hands over to startNotifyRemote, or closes the GATT connection if no write was confirmed.
 * cancelWriteDescriptor stops further retries, and writeStatus tracks start, finish or a return to
 * init.
 */
package com.alviza.Ledev;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.obvabex.ledata.KwBLERunnable;
import com.alviza.utils.LogUtils;

public class WriteDescriptorRunable extends KwBLERunnable {
	public static final int START_WRITEDESCRIPTOR_STATUS = 1;
	public static final int INIT_WRITEDESCRIPTOR_STATUS = 2;
	public static final int FINISH_WRITEDESCRIPTOR_STATUS = 3;

	BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
	BluetoothGatt mBluetoothGatt = null;

	boolean writeDescriptorCallBack = false;
	final Object writeDescriptorLock = new Object();
	boolean isCancel = false;
	public int writeStatus = INIT_WRITEDESCRIPTOR_STATUS;
	
	private KwBLEGattCallback mKwBLEGattCallback = null;
	public WriteDescriptorRunable(KwBLEGattCallback gattCallback) {
		mKwBLEGattCallback = gattCallback;
	}

	public void init(BluetoothGatt gatt,
			BluetoothGattCharacteristic mCharacteristic) {
		mBluetoothGatt = gatt;
		mBluetoothGattCharacteristic = mCharacteristic;
		synchronized (writeDescriptorLock) {
			isCancel = false;
		}
		writeStatus = INIT_WRITEDESCRIPTOR_STATUS;
	}

	
	protected synchronized boolean writeDescriptor() {
		boolean ret = false;
		if (mBluetoothGattCharacteristic == null) {
			LogUtils.v("WriteDescriptorRunable Characteristic == null");
			return ret;
		}
		writeStatus = START_WRITEDESCRIPTOR_STATUS;
		int sleep_time = 6000;
		
		// ret becomes true as soon as any descriptor's write is confirmed, so a single success
		// makes the whole call succeed.
		for (BluetoothGattDescriptor descriptor : mBluetoothGattCharacteristic.getDescriptors()) {
			LogUtils.i("BluetoothGattDescriptor UUID: "+ descriptor.getUuid().toString());
			byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			descriptor.setValue(val);
			// Cleared for each descriptor so that a confirmation left over from the previous
			// descriptor does not end this one's retries.
			writeDescriptorCallBack = false;
			int times = 0;
			do {
				sleep_time = 6000;
				synchronized (writeDescriptorLock) {
					// A write the stack refuses gets only a 100 ms pause before the retry, while
					// an accepted write waits up to 6000 ms for the callback. With a null GATT no
					// write is sent, but the full 6000 ms wait still happens.
					if ((mBluetoothGatt != null)&&!mBluetoothGatt.writeDescriptor(descriptor)) {
						sleep_time = 100;
						LogUtils.i("writeDescriptor failed r");
					}
					try {
						writeDescriptorLock.wait(sleep_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				LogUtils.i("waited writeDescriptorCallBack "+ writeDescriptorCallBack + " " + times);
			} while ((++times < 4) && !writeDescriptorCallBack && !isCancel);
			if(writeDescriptorCallBack){
				ret = true;
				LogUtils.i("WriteDescriptorRunable finish");
			}
		}
		writeStatus = ret ? FINISH_WRITEDESCRIPTOR_STATUS : INIT_WRITEDESCRIPTOR_STATUS;
		return ret;
	}

	public void writeDescriptorCallback(boolean flags) {
		synchronized (writeDescriptorLock) {
			writeDescriptorCallBack = flags;
			writeDescriptorLock.notify();
			LogUtils.i("writeDescriptorCallback flags ==" + flags);
		}

	}

	public void cancelWriteDescriptor() {
		synchronized (writeDescriptorLock) {
			isCancel = true;
		}
		writeStatus = INIT_WRITEDESCRIPTOR_STATUS;
		updataStatus(KwBLERunnable.CANCEL_STATUS);
		LogUtils.i("cancelWriteDescriptor()");
	}

	@Override
	public void run() {
		// Only a runnable still in pending status goes on, so one that cancelWriteDescriptor has
		// marked cancelled returns here.
		if(getStatus() != KwBLERunnable.PENDING_STATUS){
			LogUtils.v("getStatus() != KwBLERunnable.PENDING_STATUS "
					+getStatus());
			return;
		}
		if (isCancel) {
			LogUtils.v("cancelWriteDescriptor");
			return;
		}
		super.run();
		KwBLEDevice mKwBLEDevice = mKwBLEGattCallback.getKwBLEDevice();
		if(mKwBLEDevice != null){
			LogUtils.i("cancelGattTimer "+mKwBLEDevice.getDeviceId());
			mKwBLEDevice.cancelGattTimer();
		}else
			LogUtils.i("mKwBLEDevice == null");
		
		if(!writeDescriptor()){
			LogUtils.v("WriteDescriptorRunable failed");
			if(mKwBLEDevice != null){
				mKwBLEDevice.appCloseGattConnect(true);
			}
		}else{
			LogUtils.i("callback startNotifyRemote");
			mKwBLEGattCallback.startNotifyRemote();
		}
	}
}
