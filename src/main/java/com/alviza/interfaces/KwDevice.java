/*
 * Client-side handle for one remote device: it holds the device's id, address, name, status and
 * cached version, and forwards audio, sensor, key, vibration and mode requests to a bluetooth
 * service object. The service must be set with initIBluetoothLeService before any forwarding
 * method runs, because those methods call it without a null check. Each forwarding call passes the
 * device id, and many also pass the pid and uid from the constructor. RemoteExceptions are printed
 * and the method falls back to a default or cached value, except in the two audio read methods,
 * which rethrow them as IOException.
 */
package com.alviza.interfaces;

import android.os.RemoteException;

import com.alviza.IBluetoothLeService;
import com.alviza.IMessage;
import com.alviza.utils.LogUtils;

import java.io.IOException;

/* device Class */
public class KwDevice {
	
	/**
	 * The id and address are fixed here; no setter changes them later.
	 */
	public KwDevice(int pid, int uid, int device_id, String addres){
		mpid = pid;
		muid = uid;
		mdevice_id = device_id;
		maddress = addres;
	}
	
	/*devece class id*/
	public static final int REMOTE_24G_DEVICE_CLASS_ID = 0x80;
	
	/*device state*/
	public static final int DEVICE_CONNECTED = 1;
	public static final int DEVICE_DISCONNECTED = 2;

	/*broadcast actions*/
	public static final String NOTIFY_DEVICE_CONNECT_ACTION = "com.alviza.kehwinbledev.connect.action";
	public static final String NOTIFY_DEVICE_START_CONNECT = "com.alviza.kehwinbledev.start.connect";
	public static final String NOTIFY_DEIVCE_CONNECT_FALIED_ACTION = "com.alviza.kehwinbledev.connect.failed.action";
	/*audio encode type */
	public static final int ENCODE_TYPE_PCM = 3;
	public static final int ENCODE_TYPE_ALAW = 4;

	/*audio frequency*/
	public static final int ENCODE_FREQUENCY_8k = 1;
	public static final int ENCODE_FREQUENCY_12k = 2;

	private IBluetoothLeService mIBluetoothLeService = null;

	private int mpid = 0;
	private int muid = 0;
	
	/*device global id*/
	private int mdevice_id = -1;
	private String maddress = " ";
	private String devicename = "KMSWand";
	/**
	 * Changed only by setDeviceStatus. It starts disconnected, so remotePalyAudio sends nothing
	 * until a caller marks the device DEVICE_CONNECTED.
	 */
	private int devicestatus = DEVICE_DISCONNECTED;
	private int devicetype = 0;
	/**
	 * Public and never refreshed by this class. getBattery returns whatever was last assigned,
	 * 3000 until then.
	 */
	public int battary = 3000;

	/**
	 * Cache filled by setVersion, or lazily by getVersion.
	 */
	byte[] mversion = null;

	public void initIBluetoothLeService(IBluetoothLeService IService) {
		mIBluetoothLeService = IService;
	}

	public int getDeviceId() {
		return mdevice_id;
	}

	public int getBattery() {
		return battary;
	}

	public String getDeviceAddress() {
		return maddress;
	}

	public int getDeviceStatus() {
		return devicestatus;
	}

	public void setDeviceStatus(int status){
		devicestatus = status;
	}
	
	public void setName(String name) {
		devicename = name;
	}

	public String getName() {
		return devicename;
	}

	public void setVersion(byte version[]) {
		mversion = version;
	}

	/**
	 * Asks the service only while the cache is null. A null answer or a RemoteException leaves it
	 * null, so the next call asks again, and setVersion(null) forces a re-query.
	 */
	public byte[] getVersion() {
		if (null == mversion) {
			try {
				mversion = mIBluetoothLeService.getRemoteVersion(mdevice_id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return mversion;
	}

	/**
	 * Queries the service on every call and stores the answer. On RemoteException it returns the
	 * last stored type, or 0 if none has been stored yet.
	 */
	public int getDeviceType() {
		try {
			devicetype = mIBluetoothLeService.getDeviceType(mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return devicetype;
	}

	public int getMouseResolution() {
		// Fallback returned when the remote call throws.
		int resolution = 50;
		try {
			resolution = mIBluetoothLeService.getMouseResolution(mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return resolution;
	}

	public int getAudioChannel() {
		return ENCODE_TYPE_ALAW;
	}

	public int getAudioEncoding() {
		return ENCODE_FREQUENCY_12k;
	}

	/**
	 * Returns false without contacting the service when data is null or empty, or when
	 * devicestatus is not DEVICE_CONNECTED. Otherwise it returns the service's result for a
	 * default-type message, subtype 0, carrying the bytes.
	 */
	public boolean remotePalyAudio(byte[] audioData) {
		boolean status = false;
		if (null != audioData) {
			if (devicestatus == DEVICE_CONNECTED) {
				if (audioData.length > 0) {
					try {
						IMessage mIMessage = new IMessage(
								IMessage.DEFAULT_MAIN_TYPE, 0);
						mIMessage.mbyteMsg = audioData;
						status = mIBluetoothLeService.handleMessage(mIMessage,
								mpid, muid, mdevice_id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return status;
	}

	public void playflush() {
		try {
			mIBluetoothLeService.flushAudioData(mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void remotePlayReset() {
		try {
			// The encoder reset runs before the flush; if the reset throws, the flush is skipped.
			mIBluetoothLeService.reSetEncode(mdevice_id);
			mIBluetoothLeService.flushAudioData(mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean findMe() {
		boolean result = false;
		try {
			result = mIBluetoothLeService.findMe(mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void prepareAudio() {
		try {
			mIBluetoothLeService.enableVoice(mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace(); 
		}
	}

	public void enableReadSensors(boolean start) {
		try {
			mIBluetoothLeService.enableSensorsToApk(start, mdevice_id, mpid,
					muid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setworkmodel(int model) {
		try {
			mIBluetoothLeService.setRemoteWorkModel(model, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the given game pid and uid instead of this device's client ids.
	 */
	public void setSensorsRotation(int rotation, int game_pid, int game_uid) {
		/* rotation: screen rotation degree */
		try {
			mIBluetoothLeService.setSensorsRotation(rotation, game_pid,
					game_uid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setMouseResolution(int resolution) {
		try {
			mIBluetoothLeService.adjustMouseSensitivity(resolution, mdevice_id);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setAudioPatch(int sr) {
		try {
			mIBluetoothLeService
					.setAudioPatch(mpid, muid, sr, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a RemoteException in an IOException with no message or cause, so callers see only the
	 * exception type.
	 */
	public byte[] readAudioData() throws IOException {// block sync
		byte[] data = null;
		try {
			data = mIBluetoothLeService.readVoiceW(mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new IOException();
		}
		return data;
	}

	public byte[] readAudioDataNW() throws IOException {// async
		byte[] data = null;
		try {
			data = mIBluetoothLeService.readVoiceData(mpid, muid,
					mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new IOException();
		}
		// A null from the service becomes a 240-byte zero-filled buffer, so callers never get null
		// back from this method.
		if (null == data) {
			data = new byte[240];
		}
		return data;
	}

	public void exitAudio() {
		try {
			mIBluetoothLeService.exitReadVoice(mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	public void remoteSensorsCtrl(boolean enable) {
		/* true is enable ; false is disable */
		LogUtils.v("KwDevice remoteSensorsCtrl");
		try {
			// The boolean is sent as 1 for enable and 0 for disable.
			mIBluetoothLeService.remoteSensorCtrl(enable ? 1 : 0, mdevice_id,
					mpid, muid);
		} catch (RemoteException e) {
			e.printStackTrace();
			LogUtils.v(" " + e.getMessage());
		}
	}

	public void setAudioEncode(int encode, int frequency) {
		try {
			mIBluetoothLeService.setAudioEncode(encode, frequency, mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void enableCaptureKey(boolean enable) {
		try {
			mIBluetoothLeService.enableCaptureKey(enable, mdevice_id);
		} catch (RemoteException e) {
			
			e.printStackTrace();
		}

	}
	
	public void remoteKeyModeCtrl(int control){
		try {
			mIBluetoothLeService.remoteKeyModeCtrl(control, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void enableVibrate(int times){
		IMessage mIMessage;
		try {
			// The repeat count travels as the message subtype, not in an argument array.
			mIMessage = new IMessage(IMessage.VIBRATE_REMOTE_EVENT, times);
			mIBluetoothLeService.handleMessage(mIMessage, mpid, muid, mdevice_id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
