/*
 * Connects a 2.4G USB/hidraw dongle to the native layer. Dongle events and data arrive through the
 * BelroNorCallBack methods, are wrapped in JniMessage objects and are passed to
 * SdkJniImp._HandleMessage. Any reply the native side leaves in msgByte with a sensor subtype is
 * written back over USB. A list of Kw24UsbDevice entries is guarded by the list's own monitor, and
 * mObject serialises sensor mode changes against status checks. checkSensorsStatus also sets the
 * USB timer wait according to whether the sensor HAL answers.
 */
package com.belronor;

import android.hardware.usb.UsbDevice;

import com.obvabex.ledata.JniMessage;
import com.alviza.BluetoothLeService;
import com.alviza.IMessage;
import com.alviza.SdkJniImp;
import com.alviza.utils.LogUtils;
import com.lanvovel.base.BelroNorCallBack;
import com.lanvovel.base.BelroNorSeriallib;
import com.lanvovel.base.UsbWriteMsg;

import java.util.ArrayList;
import java.util.List;

public class BelroNorManager implements BelroNorCallBack {

	public static final String ACTION_USB_DEVICE_ATTACHED = "usb2serial.UsbAttached.ACTION_USB_DEVICE_ATTACHED";
	
	public static final boolean isOpenUsbFunction = true;
	
	/**
	 * Reads and additions lock on the list itself, whereas reset clears it and getBelroNorDevList
	 * returns the live list, neither taking that lock.
	 */
	List<Kw24UsbDevice> BelroNorDevList = new ArrayList<>();
	
	BluetoothLeService mBluetoothLeService = null;
	private BelroNorSeriallib mBelroNorSeriallib;
	
	private final Object mObject = new Object();
	
	public BelroNorManager(BluetoothLeService service) {
		mBluetoothLeService = service;
		mBelroNorSeriallib = BelroNorSeriallib.getInstance(service);		
		mBelroNorSeriallib.registerBelroNorCallBack(this);
		
		// Two entries exist before any status report arrives; notifyUsbDevStatus adds other ids on
		// demand.
		addBelroNorDevice(129);
		addBelroNorDevice(130);
		
		// A scanned USB device is opened only when hidraw is neither open already nor openable. If
		// no dongle is found, only a log line results.
		if (!getHidrawStatus()) {
			if(openHidraw() == false) {
				UsbDevice mUsbdevice = mBelroNorSeriallib.scanBelroNorDevice();
				if (mUsbdevice != null) {
					mBelroNorSeriallib.openUsbDevice(mUsbdevice);
				} else {
					LogUtils.i("have not dongle");
				}
			}
		}
		
		// The USB service is started whichever path above was taken, even when no dongle was
		// found.
		mBelroNorSeriallib.startUsbService(this);		
	} 
	
	/**
	 * The constructor is the only place that sets the library. After reset, writeOtg returns
	 * false, writeOtaResponse does nothing and checkSensorsStatus skips its timer changes.
	 */
	public void reset() {
		if ( BelroNorDevList != null ) {
			BelroNorDevList.clear();
		}
		if (mBelroNorSeriallib != null) {
			mBelroNorSeriallib.destory();
			mBelroNorSeriallib = null;
		}
	}
	
	public List<Kw24UsbDevice> getBelroNorDevList() {
		return BelroNorDevList;
	}
	
	public void writeOtaResponse(int type) {
		if (mBelroNorSeriallib != null) {
			mBelroNorSeriallib.onUsbWriteRespone(type);
		}
	}
	
	public boolean writeOtg(byte data[], int type) {
		UsbWriteMsg mUsbWriteMsg = new UsbWriteMsg(type, data);
		// Returns true only when the library exists and onUsbWrite reports a positive count.
		return mBelroNorSeriallib != null && mBelroNorSeriallib.onUsbWrite(mUsbWriteMsg) > 0;
	}
	
	public Kw24UsbDevice getBelroNorDevice(int device_id) {	
		synchronized(BelroNorDevList){
			for(Kw24UsbDevice mBelroNorDevice : BelroNorDevList) {
				if (mBelroNorDevice.isBelroNorDevice(device_id)) {
					return mBelroNorDevice;
				}
			}
			return null;
		}
	}
	
	protected void addBelroNorDevice(int device_id ) {
		Kw24UsbDevice mBelroNorDevice = new Kw24UsbDevice(device_id);
		synchronized (BelroNorDevList) {
			BelroNorDevList.add(mBelroNorDevice);
		}
	}
	
	public Kw24UsbDevice notifyUsbDevStatus(int device_id, int status) {
		// The class-id bits are ORed in before the lookup, so a stored entry and later reports for
		// the same raw id use the same combined value. An unknown id is added and then looked up
		// again, so the status lands on the list's own entry.
		device_id |= Kw24UsbDevice.USB_DEVICE_CLASS_ID;
		Kw24UsbDevice mBelroNorDevice = getBelroNorDevice(device_id);
		if (mBelroNorDevice == null) {
			addBelroNorDevice(device_id);
			mBelroNorDevice = getBelroNorDevice(device_id);
		}
		mBelroNorDevice.updataStatus(status);
		return mBelroNorDevice;
	}

	@Override
	public void onBelroNorDeviceStatus(UsbDevice device, int status) {
		// Only the down status is forwarded, as a disconnect message, and other statuses are
		// ignored here.
		if (status == Kw24UsbDevice.USBDEVICE_STATUS_DOWN) {
			JniMessage jMsg = new JniMessage();
			jMsg.mainType = JniMessage.JNI_DEVICE_DISCONNECT;
			SdkJniImp._HandleMessage(jMsg);
		}
	}
	
	@Override
	public void onBelroNorMessage(byte[] data) {
		JniMessage jMsg = new JniMessage();
		jMsg.mainType = JniMessage.JNI_24G_HIDRAW_MSG;
		// The subtype is set as input here and read again after the call, so the switch below sees
		// whatever value the native handler left in it.
		jMsg.subType = Kw24UsbDevice.JNI_24G_HIDRAW_DATA;
		jMsg.msgByte = data;
		SdkJniImp._HandleMessage(jMsg);
		
		// the native side replies with a packet to send back to the dongle
        switch (jMsg.subType) {
		// Only these three sensor subtypes are written back to the dongle, with write type 0.
		case JniMessage.JNI_SENSORS_OPEN:
		case JniMessage.JNI_SENSORS_CLOSE:
        case JniMessage.JNI_READ_SENSORS_STATUS:

        	LogUtils.i("onBelroNorMessage " + jMsg.subType);
        	writeOtg(jMsg.msgByte, 0);
			break;
		default:
			break;
		}
	}

	public void remoteSensorCtrl(boolean flags, int device_id) {
		// Holding mObject keeps a mode change from interleaving with checkSensorsStatus. The local
		// device flag changes only for a known id, but the native request is sent even for an
		// unknown id.
		synchronized (mObject) {
			LogUtils.v("#####sensors flags ="+flags + " id="+device_id);
			Kw24UsbDevice mBelroNorDevice = getBelroNorDevice(device_id);
			if (mBelroNorDevice != null) {
				mBelroNorDevice.sensorsCtrl(flags);
			}
			JniMessage jMsg = new JniMessage();
			jMsg.mainType = JniMessage.JNI_24G_SET_REMOTE_MODEL;
			jMsg.subType = flags ? Kw24UsbDevice.CFG_MODE_CHANAGE_SENSOR : Kw24UsbDevice.CFG_MODE_CHANAGE_KEY_MOUSE;
			jMsg.device_id = device_id;
			SdkJniImp._HandleMessage(jMsg);
			// A null reply buffer skips the write entirely, whereas onBelroNorMessage does not
			// test for null.
			if (jMsg.msgByte != null) {
		        switch (jMsg.subType) {
				case JniMessage.JNI_SENSORS_OPEN:
				case JniMessage.JNI_SENSORS_CLOSE:
		        case JniMessage.JNI_READ_SENSORS_STATUS:
		        	writeOtg(jMsg.msgByte, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onUsbHasPermission(UsbDevice usbdevice) {
		boolean hasPermission = false;
		// A null device is reported as permission denied rather than queried.
		if (usbdevice != null) {
			hasPermission = mBelroNorSeriallib.isHasPermission(usbdevice);
		}
	
		if (mBluetoothLeService != null) {
			IMessage mIMessage = new IMessage(IMessage.USB_REQUEST_PERMISSION,
					hasPermission ? IMessage.USB_REQUEST_PERMISSION_OK : IMessage.USB_REQUEST_PERMISSION_NO);
			mBluetoothLeService.handleClientMessage(mIMessage);
		}
	}

	@Override
	public void onPreThread() {	
		JniMessage jMsg = new JniMessage();
		// Asks the native layer to attach the calling thread; onExitedThread sends the matching
		// detach.
		jMsg.mainType = JniMessage.JNI_ATTACH_CURRENT_THREAD;
		SdkJniImp._HandleMessage(jMsg);
	}

	@Override
	public void onExitedThread() {
		JniMessage jMsg = new JniMessage();
		jMsg.mainType = JniMessage.JNI_DETACH_CURRENT_THREAD;
		SdkJniImp._HandleMessage(jMsg);
	}

	@Override
	public boolean openHidraw() {
		JniMessage jMsg = new JniMessage();
		jMsg.mainType = JniMessage.JNI_OPEN_HIDRAW;
		// The native handler's result is returned unchanged, and the constructor treats false as
		// the cue to try a scanned USB device.
		return SdkJniImp._HandleMessage(jMsg);
	}
	
	@Override
	public boolean getHidrawStatus() {
		JniMessage jMsg = new JniMessage();
		jMsg.mainType = JniMessage.JNI_GET_HIDRAW_STATUS;
		return SdkJniImp._HandleMessage(jMsg);
	}

	@Override
	public boolean readHidraw() {
		JniMessage jMsg = new JniMessage();
		jMsg.mainType = JniMessage.JNI_READ_HIDRAW;
		return SdkJniImp._HandleMessage(jMsg);
	}

	public void eanbleSensorsCheck(boolean flags, int device_id) {
		Kw24UsbDevice mBelroNorDevice = getBelroNorDevice(device_id);
		if (mBelroNorDevice != null) {
			mBelroNorDevice.enbleCheck(flags);
		}
	}
	
	/**
	 * Starts as true, and once a HAL poll returns false it stays false, because the poll is never
	 * repeated after that.
	 */
	boolean sensorsHalexist = true;	
	@Override
	public void checkSensorsStatus() {
		synchronized (mObject) {
			synchronized(BelroNorDevList) {
				for(Kw24UsbDevice mBelroNorDevice : BelroNorDevList) {
					JniMessage jMsg = new JniMessage();
					jMsg.mainType = JniMessage.JNI_24G_SET_REMOTE_MODEL;
					// Each known device is queried with the default mode so that the native side
					// can produce a status or sensor packet for it.
					jMsg.subType = Kw24UsbDevice.CFG_MODE_CHANAGE_DEFAULT;
					jMsg.device_id = mBelroNorDevice.getDeviceId();
					SdkJniImp._HandleMessage(jMsg);
					
					if (jMsg.msgByte != null) {					
				        switch (jMsg.subType) {
						case JniMessage.JNI_SENSORS_OPEN:
						case JniMessage.JNI_SENSORS_CLOSE:
						case JniMessage.JNI_READ_SENSORS_STATUS:
							// In hidraw mode the reply is only logged, not written over USB.
							if ( !getHidrawStatus() ) {
								writeOtg(jMsg.msgByte, 0);
							}
							else {
							    LogUtils.i("is Hidraw model ");
							}
							break;
						default:
							break;
						}
				     }
				}
			}
		}
		
		// While the HAL answers, the USB timer wait is set to 1000L. After the first failed poll
		// it is set to 2000L on this call and on every later call.
		if (sensorsHalexist) {			
			JniMessage jMsg = new JniMessage();
			jMsg.mainType = JniMessage.JNI_POLL_SENSORS_HAL_SER;
			sensorsHalexist = SdkJniImp._HandleMessage(jMsg);
			if (!sensorsHalexist) {
				LogUtils.v("###sensor hal is not exist");
				if (mBelroNorSeriallib != null) {
                    mBelroNorSeriallib.setUsbTimerWaitTime(2000L); 
				}
			}
			else {
				if (mBelroNorSeriallib != null) {
                    mBelroNorSeriallib.setUsbTimerWaitTime(1000L); 
				}
			}
		}
		else {
			if (mBelroNorSeriallib != null) {
                mBelroNorSeriallib.setUsbTimerWaitTime(2000L); 
			}
		}
	}
	
	public boolean isSensorsHalexist() {
		return sensorsHalexist;
	}
}
