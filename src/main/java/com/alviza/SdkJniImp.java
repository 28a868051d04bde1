/*
 * Loads a native library, registers itself as the native layer's callback target, and forwards
 * each callback it receives to a JniCallBack set later. The constructor loads either the given
 * file path or the default library by name, then passes this instance to _Native_init; destory
 * passes null to that same call. The static native methods are the calls into the library for
 * touch and mouse input, remote control, sensors, voice and audio conversion. setJniCallBack must
 * run before native code makes any callback, since every forwarding method calls the delegate
 * directly.
 */
package com.alviza;

import com.obvabex.ledata.JniMessage;
import com.alviza.utils.LogUtils;

public class SdkJniImp implements JniCallBack {
	
    /*
     * SdkJniImp结构
     * 
     */
    public SdkJniImp(String sdk_lib_path)
    {
    	// A non-null path is loaded as a full file path with System.load; a null path falls back
    	// to System.loadLibrary by name, and that name is stored, so the field is non-null once
    	// the constructor returns.
    	mSdkJniSoPath = sdk_lib_path;
    	
    	if(mSdkJniSoPath !=null) {
    		LogUtils.v("System.load lib:" + mSdkJniSoPath);
    		System.load(mSdkJniSoPath);
    	}
    	else {
    		LogUtils.v("System.loadLibrary lib: mbleRuntime");
			System.loadLibrary("mbleRuntime");
			mSdkJniSoPath = "mbleRuntime";
    	}
    	// Registration comes after loading, because the native method only resolves once the
    	// library is in the process.
    	_Native_init(this);
    }
    
    /**
     * Being static, this clears the native registration no matter which instance made it; the
     * instance keeps its delegate.
     */
    public static void destory() {
    	_Native_init(null);
    }
    
    /**
     * Replaces the delegate that all the forwarding callbacks use.
     */
    public void setJniCallBack(JniCallBack jcb)
    {
    	mJniCallBack = jcb;
    }

    /**
     * These entry points resolve against the library loaded in the constructor.
     */
    public static native boolean _OpenTouchDev(int dpw ,int dph);
    public static native boolean _HandleTouch(int action, int x , int y, int btnF, int devId);
    public static native void _InitMouse();
    public static native int _AdjuestMouse(int nBaseDpi, int nOffset);
    public static native void _CloseTouchDev();
    public static native void _ConnNotify(int remote_state);
    public static native void _DeviceDisconnect(int device_id);
    public static native void _SetRemoteKeyMode(int device_id, int mode);
    public static native void _SetAudioFreq(int device_id, int freq);
    public static native int _SetRemoteWorkModel(int device_id, int md);
    public static native int _EnableVoice(boolean enable, int device_id);
    public static native int _EnableReadSensors(boolean enable, int device_id);
    public static native void _GetRemoteVersion(int device_id); /*get remote version*/
    public static native void _EnableCaptureKey(boolean enable, int device_id);
    public static native void _RemoteSensorsCtrl(int device_id, int cmd, int value);
    public static native void _StartFindMe(int devic_id, int time);
    public static native boolean _GetOpenUinputSatus(int device_id);
    public static native void _setAxisOrtn(int axis_no, int invert_ortn_bit, int value); /*remote sensors data Interface*/
    public static native boolean _isConnectedBTMic();
    public static native void _Decompress(byte[] rec_data,byte[] out_data, int count);/*data count*/
    public static native void _ReSetEncode(int type);
    public static native void _WriteBTMic(byte[] voice_data,int count);
    public static native void _DataHandle(byte[] rec_data,int count);
    
    /* audio */
    public static native void _Encode(byte[] pcm_data, int count);
    public static native void _AlawtoPcm(byte[] alaw_data, byte[] pcm_data);
    public static native void _PcmtoAlaw(byte[] pcm_data, byte[] alaw_data);
    public static native void _Convert8_16k(byte[] input8k, byte[] output16K);
    public static native void _Convert12_16k(byte[] input12k, byte[] output16k);
    public static native void _Convert8_12k(byte[] input8k, byte[] output12k);
    public static native boolean _sbc_decode(byte[] in_data, byte[] out_data);
    public static native boolean _HandleMessage(JniMessage native_messge);
    public static native void _RespActive(int btn_report, int voice_report, int devicde_id);

    /* Native init must call在这里面初始化Native层的回调函数 */ 
    public static native void _Native_init(SdkJniImp callBack);
    /**
     * Each callback returns the delegate's result unchanged, so the native layer sees whatever the
     * JniCallBack returns.
     */
    @Override
    public int onKeyEvent(int key_id, int action, int device_id) {
        return mJniCallBack.onKeyEvent(key_id, action, device_id);
    }

    @Override
    public int onCommMessage(byte[] CmdData, int event, int device_id) {
        return mJniCallBack.onCommMessage(CmdData, event, device_id);
    }

    @Override
    public int onUpAudioData(byte[] Audiodata, int device_id) {
        return mJniCallBack.onUpAudioData(Audiodata, device_id);
    }

	@Override
	public int onMessage(int mainType, int subType, int device_id, int []msgInt, byte []msgByte) {
		return mJniCallBack.onMessage(mainType, subType, device_id, msgInt, msgByte);
	}

	@Override
	public int onRemoteStrResponse(byte[] json_str, int event, int device_id) {
		return mJniCallBack.onRemoteStrResponse(json_str, event, device_id);
	}

	@Override
	public int onRemoteResponse(int event, int arg, int device_id) {
		return mJniCallBack.onRemoteResponse(event, arg, device_id);
	}

	@Override
	public int onSensorsEvent(float ax, float ay, float az, float rx, float ry,
			float rz, int device_id) {
		return mJniCallBack.onSensorsEvent(ax, ay, az, rx, ry, rz, device_id);
	}

	@Override
	public int onMouseResolution(int resolution, int device_id) {
		return mJniCallBack.onMouseResolution(resolution, device_id);
	}

	@Override
	public int onDownAudioData(byte[] audiodata, int device_id) {
		return mJniCallBack.onDownAudioData(audiodata, device_id);
	}
	
    
    /**
     * Null until setJniCallBack runs, so a callback that arrives before then fails on a null
     * delegate.
     */
    JniCallBack mJniCallBack = null;
    /**
     * Public record of what was loaded: the given path, or the library name when no path was
     * given.
     */
    public String mSdkJniSoPath = null;
}
