package com.alviza;

import com.alviza.IMessage;
import com.alviza.ILeEventListener;

interface IBluetoothLeService {
	byte[] readVoiceData(int pid, int uid, int device_id);
	byte[] readVoiceW(int pid, int uid, int device_id);
	void flushAudioData(int pid, int uid, int device_id);
	void unRegisterClient(int pid, int uid);
	void reSetEncode(int device_id);
	void enableVoice(int pid, int uid, int device_id);
	boolean findMe(int device_id);
	boolean requestConnect();
	void setAudioEncode(int intype, int outtype, int pid, int uid, int device_id);
	void inputTouch(int type, int x, int y, int ontouch, int device_id);
	boolean openTouchDev(int x, int y);
	void closeTouchDev();
	void adjustMouseSensitivity(int arg, int device_id);
	void setRemoteWorkModel(int model, int device_id);
	void setSensorsRotation(int rotation, int pid, int uid, int device_id);
	void enableSensorsToApk(boolean enable, int device_id, int pid, int uid);
	boolean registerDeviceListener(in ILeEventListener listener);
	void setAudioPatch(int pid, int uid, int patch, int device_id);
	void remoteSensorCtrl(int enable, int device_id, int pid, int uid);
	int getMouseResolution(int device_id);
	int getDeviceType(int device_id);
	int getAudioSample(int device_id);
	void enableCaptureKey(boolean enable, int device_id);
	void remoteKeyModeCtrl(int mode, int device_id);
	byte[] getRemoteVersion(int device_id);
	void exitReadVoice(int pid, int uid, int device_id);
	boolean handleMessage(in IMessage msg, int pid, int uid, int device_id);
}
