/*
 * Runs a bound Android service that sits between client apps, a native SDK library and the
 * remote-control device managers. onCreate only builds the event handler. The native library, the
 * client, BLE and 2.4G USB managers and the broadcast receivers are created only after a client
 * sends the SET_SDK_LIB_NAME command through handleMessage. Native callbacks from the JniCallBack
 * interface are converted and fanned out to ClientManager, while binder calls from apps go either
 * to SdkJniImp static methods or to the managers. Binder calls that carry pid and uid replace them
 * with the real caller identity before use. onDestroy tears everything down and ends the process.
 */
package com.alviza;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.obvabex.ledata.JniMessage;
import com.alviza.Ledev.BluetoothReciver;
import com.alviza.Ledev.KwBLEDevice;
import com.alviza.Ledev.KwBLEManager;
import com.alviza.Ledev.LocalBleDevice;
import com.alviza.client.AudioTimer;
import com.alviza.client.Client;
import com.alviza.client.ClientManager;
import com.alviza.utils.LogUtils;
import com.belronor.Kw24UsbDevice;
import com.belronor.BelroNorManager;

import java.io.File;

/**
 * Most binder and JNI entry points check the manager fields for null, because they stay null until
 * serviceInit runs and are cleared again in onDestroy.
 */
public class BluetoothLeService extends Service implements JniCallBack {
	
	BluetoothGatt mGatt = null;
	private KwBleEvHandler mKwBleEvHandler = null;
	/**
	 * Cleared only in onDestroy; no other shown code reads it.
	 */
	protected boolean Active = true;
	BluetoothReciver mBluetoothReciver = null;
	private SdkBroadcastReceiver mSdkBroadcastReceiver = null;
	private IntentFilter filter = null;
	/**
	 * Set true first in onDestroy, so connect and bond requests arriving during teardown return
	 * early.
	 */
	public boolean isExit = false;
	private ClientManager clientManger = null;
	private KwBLEManager mkwblemananger = null;
	private SdkJniImp mSdkJniImp = null;
	private AudioTimer mAudioTimer = null;
	private BelroNorManager mBelroNorManager = null;
	/**
	 * Pid and uid of the client whose library path was accepted in SET_SDK_LIB_NAME. Both stay 0
	 * until then, and unRegisterClient compares against them.
	 */
	int gardetia_pid =0;
	int gardetia_uid =0;
	private boolean persistent_status = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every binding client receives the same stub instance, so all apps share the managers
		// held by this service.
		return mIBluetoothLeService;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service after killing it. It lives through bindings and
		// SET_SDK_LIB_NAME, not start commands.
		return START_NOT_STICKY;
	}
	
	/**
	 * Requires mKwBleEvHandler to exist, which onCreate guarantees. Inside the guarded block, the
	 * BLE manager is initialised with the handler before the handler is given the manager. The
	 * receiver is registered before initConnect, so state broadcasts caused by the first
	 * connection attempt are not missed.
	 */
	protected void serviceInit() {
		if(clientManger == null)
			clientManger = new ClientManager(this);
		if(mBelroNorManager == null)
			mBelroNorManager = new BelroNorManager(this);
		mSdkBroadcastReceiver = new SdkBroadcastReceiver(this);
		// The SDK receiver is created and registered on every call. The only shown caller runs
		// this method once, under the mSdkJniImp null check.
		registerReceiver(mSdkBroadcastReceiver, new IntentFilter(SdkBroadcastReceiver.SENSORS_ACTION));
		if(mkwblemananger == null) {
			mkwblemananger = new KwBLEManager(this);
			mkwblemananger.init(mKwBleEvHandler);
			mKwBleEvHandler.init(clientManger, mkwblemananger);
			mBluetoothReciver = new BluetoothReciver(mKwBleEvHandler, mkwblemananger);
			filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(KwBLEManager.FIND_REMOTE_ACTION);
			filter.addAction(KwBLEManager.REQUEST_CONNECT_ACTION);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			// Action string for the input-device profile connection change, given as a literal
			// rather than a framework constant.
			filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
			registerReceiver(mBluetoothReciver, filter);
			mkwblemananger.initConnect();
		}
	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isExit = false;
		mKwBleEvHandler = new KwBleEvHandler(this);
		LogUtils.v("init_server obvabex_sdk_version =20161101  UID =" + android.os.Process.myUid()+" PID =" + android.os.Process.myPid());

	}


	public void handleClientMessage(IMessage mMessage) {
		clientManger.handleClientMessage(mMessage);
	}
	public KwBLEManager getKwBLEManager() {
		return mkwblemananger;
	}


	public KwBleEvHandler getBLeMhandler() {
		return mKwBleEvHandler;
	}

	public BelroNorManager getBelroNorManager() {
		return mBelroNorManager;
	}

	public SdkJniImp getSdkJniImp() {
		return mSdkJniImp;
	}
	
	/**
	 * Ignored once teardown has started or when no device is given; the boolean passed to
	 * requestConnectGatt is forwarded unchanged.
	 */
	public void connectGAttService(BluetoothDevice mDevice) {
		if(isExit || mDevice == null)
			return ;
		if(mkwblemananger != null)
			mkwblemananger.requestConnectGatt(mDevice, false);
	}
	
	public void requestConnect(BluetoothDevice mDevice) {
		if(isExit || mDevice == null)
			return ;
		if(mkwblemananger != null)
			mkwblemananger.requestConnect(mDevice);

	}

	public void createBond(BluetoothDevice mDevice) {
		if(isExit  || mDevice == null)
			return ;
		if(mkwblemananger != null)
			mkwblemananger.createBond(mDevice);
		
	}

	@Override
	public int onMouseResolution(int value, int device_id) {
		return 0;
	}

	/**
	 * Always returns 0, whether or not the BLE manager exists to receive the event.
	 */
	@Override
	public int onRemoteResponse(int event, int arg, int device_id) {
		if(mkwblemananger != null )
			mkwblemananger.onRemoteResponse(event,arg,device_id);
		return 0;
	}

	@Override
	public int onRemoteStrResponse(byte[] data, int event, int device_id) {
		// Only event 0x14 is forwarded, as version bytes for that device; every other event is
		// dropped.
		if(mkwblemananger != null && 0x14 == event)
			mkwblemananger.onRemoteVersion(device_id,data);
		return 0;
	}

	@Override
	public int onMessage(int mainType, int subType, int device_id,int[] msgInt, byte[] msgByte) {
		if (clientManger == null ||mBelroNorManager == null) {
			LogUtils.v("#clientManger is null or BelroNorManager is null");
			return -1;
		}
		IMessage mMessage = null;
		switch (mainType) {
			case JniMessage.JNI_FINGER_PRINT_MAIN_TYPE:
				mMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, subType);
				break;
			case JniMessage.JNI_24GREMOTE_ACTIVE_TYPE:
				// The USB manager updates its own device record and returns it. Its id, status,
				// address and name bytes are then reported to clients.
				Kw24UsbDevice mBelroNorDevice = mBelroNorManager.notifyUsbDevStatus(device_id, subType);
				if(mBelroNorDevice != null)
				{	String address = mBelroNorDevice.getAddress();
					String name = mBelroNorDevice.getName();
					clientManger.onDeviceStatus(mBelroNorDevice.getDeviceId(), mBelroNorDevice.getStatus(), address.getBytes(), name.getBytes());

                }else
                {
					LogUtils.v("#UsbDevice is null");
				}
				break;
			case JniMessage.TYPE_TOUCH_ORG_DATA:
				mMessage = new IMessage(IMessage.TOUH_ORG_MSG_TYPE, subType);
				break;
			case JniMessage.JNI_24G_UART_WRITE:
				LogUtils.i("JNI_24G_UART_WRITE");
				mBelroNorManager.writeOtg(msgByte,0);
				break;
			case JniMessage.JNI_SENSORS_OPEN:
			case JniMessage.JNI_SENSORS_CLOSE:
				mBelroNorManager.writeOtaResponse(mainType);
				break;
			default:
				break;
			}

		// Int and byte payloads are attached only when the native side supplied them; a null array
		// leaves the message field as IMessage built it.
		if (mMessage != null) {
			if(msgInt != null){
				mMessage.mIntMsg = msgInt;
			}
			if(msgByte != null){
				mMessage.mbyteMsg = msgByte;
			}
			clientManger.handleClientMessage(mMessage);
		}
		return 0;
	}

	public void onDeviceVersion(byte[] version, int device_id){
		if (clientManger != null){
			clientManger.onDeviceVersion(device_id, version);
		}
	}
	
	public void sendDatatoClients(byte[] data,int device_id) {		
		clientManger.sendDatatoClients(data,device_id);
		
	}
	
    @Override
    public int onUpAudioData(byte[] Audiodata, int device_id) {
 
    	clientManger.sendDatatoClients(Audiodata,device_id);
    	return 0;
    }
    @Override
    public int onDownAudioData(byte[] Audiodata, int device_id) {
 
    	clientManger.sendDataToRemote(Audiodata,device_id);
    	return 0;
    }

	public void onDeviceStatus(KwBLEDevice device,int status){

		clientManger.onDeviceStatus(device, status);
	
	}

	public void onBattary(int value, int device_id){
		clientManger.onBattary(value,device_id);
	}


	@Override
	public int onCommMessage(byte[] CmdData, int event,int device_id) {
		
	
		if(mkwblemananger != null)
			mkwblemananger.sendMessage(CmdData,event,device_id);
		// The full command length is reported back to the native caller even when no BLE manager
		// exists to send the bytes.
		return CmdData.length;
	}

	@Override
	public int onKeyEvent(int code, int status,int device_id) {
		KwKeyEvent mKwKeyEvent = new KwKeyEvent(device_id, code, status);
		clientManger.dispatchKeyEvent(mKwKeyEvent);
		return 0;
	}

	@Override
	public int onSensorsEvent(float ax, float ay, float az,float gx, float  gy, float gz,int device_id) {
		KwSensors mJniSensors = new KwSensors(device_id);
		// scale raw readings to m/s^2 and rad/s
		mJniSensors.aValue[0] = (ax/1000)*9.8f;
		mJniSensors.aValue[1] = (ay/1000)*9.8f;
		mJniSensors.aValue[2] = (az/1000)*9.8f;
		mJniSensors.gValue[0] = (gx/10)*3.14f/180;
		mJniSensors.gValue[1] = (gy/10)*3.14f/180;
		mJniSensors.gValue[2] = (gz/10)*3.14f/180;
		clientManger.dispatchSensorsEvent(mJniSensors);

		// Called with false for this device after every sensor sample is dispatched.
		mBelroNorManager.eanbleSensorsCheck(false, device_id);
		return 0;
	}
	
	public void ToastShow(final String text, final int duration) {
		Toast.makeText(getApplicationContext(), text, duration).show();
	}

	/* a runtime library path is taken only inside the calling app's own native library folder */
	private boolean isCallerLibrary(String path) {
		try {
			String file = new File(path).getCanonicalPath();
			String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
			for (int i = 0; packages != null && i < packages.length; i++) {
				String dir = getPackageManager().getApplicationInfo(packages[i], 0).nativeLibraryDir;
				if (dir != null && file.startsWith(new File(dir).getCanonicalPath() + File.separator))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtils.e("runtime library outside the caller's library folder: " + path);
		return false;
	}
	
	@Override
	public void onDestroy() {
		// Teardown order: flags first, then receivers are unregistered so no broadcast reaches
		// managers being freed, then the managers and the native layer are released.
		Active = false;		
		isExit = true;
		if(mBluetoothReciver != null)
			unregisterReceiver(mBluetoothReciver);
		if(mSdkBroadcastReceiver != null)
			unregisterReceiver(mSdkBroadcastReceiver);
		mBluetoothReciver = null;		
		mKwBleEvHandler = null;
		if(mkwblemananger != null){
			mkwblemananger.exit();
		}
		if(clientManger != null)
			clientManger.free();
		clientManger = null;
		mkwblemananger = null;
		if(mBelroNorManager != null)
			mBelroNorManager.reset();
		mBelroNorManager = null;
		SdkJniImp.destory();
		LogUtils.v("#  obvabex sdk Service onDestroy");
		super.onDestroy();
		// Ends the whole process after super.onDestroy. Static state such as the native library
		// does not outlive the service.
		System.exit(0);
	}


	IBluetoothLeService.Stub mIBluetoothLeService = new IBluetoothLeService.Stub() {

		public byte[] readVoiceData(int pid,int uid,int device_id) throws RemoteException {
			// The caller-supplied pid and uid are overwritten with the binder caller identity, so
			// the buffer read is always the calling app's own. The same pattern recurs in the
			// other methods below.
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			return clientManger == null ? null : clientManger.readClientBufData(pid,uid,device_id);
		}

		public byte[] readVoiceW(int pid,int uid,int device_id) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			return clientManger == null ? null : clientManger.readClientbufDataW(pid,uid,device_id);
		}

		public void flushAudioData(int pid,int uid,int device_id) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			if(clientManger != null)
				clientManger.flushData(pid, uid, 2);
		}

		public void unRegisterClient(int pid,int uid) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			if (clientManger != null) {
				clientManger.removeClient(pid, uid);
			}
			// When the client that set the accepted library path unregisters, sensor control is
			// switched off for devices 0x81 and 0x82. This mirrors the enabling done after
			// SET_SDK_LIB_NAME.
			if (gardetia_pid == pid && gardetia_uid == uid) {
				LogUtils.v("Gardetia Game exit,close remote sensors");
				remoteSensorCtrl(0,0x81,pid,uid);
				remoteSensorCtrl(0,0x82,pid,uid);
			}
		}

		public void reSetEncode(int device_id) throws RemoteException {
			SdkJniImp._ReSetEncode(device_id);
		}

		public void enableVoice(int pid,int uid,int device_id) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			if(clientManger != null)
				clientManger.enableVoice(pid,uid,device_id);
		}

		// Reports true whether or not a BLE manager was present to send the request.
		public boolean findMe(int device_id) throws RemoteException {
			if(mkwblemananger != null)
				mkwblemananger.sendFindMe(device_id);
			return true;
		}
		
		public boolean requestConnect() throws RemoteException {
			// Posts a connect event to the handler rather than calling the BLE manager directly,
			// so the connect runs on the handler's thread.
			if(mKwBleEvHandler != null)
				mKwBleEvHandler.sendEmptyMessage(LocalBleDevice.RQUEST_CONNECT_EVENT);
			return true;
		}


		public void setAudioEncode(int intype,int outtype,int pid,int uid,int device_id) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			if(clientManger != null)
				clientManger.setAudioEncode(intype, outtype, pid, uid);	
				
		
		}  
		
		public void inputTouch(int type, int x, int y, int ontouch, int device_id) throws RemoteException {
			SdkJniImp._HandleTouch(type, x, y, ontouch, device_id);
		}
		public boolean openTouchDev(int x, int y) throws RemoteException {
			SdkJniImp._OpenTouchDev(x, y);
			return true;
		}
		public void closeTouchDev() throws RemoteException {
			SdkJniImp._CloseTouchDev();
		}
		
		public void adjustMouseSensitivity(int arg, int device_id)throws RemoteException {
			SdkJniImp._AdjuestMouse(arg, device_id);
		}

		@Override
		public void setRemoteWorkModel(int model, int device_id) throws RemoteException {
			SdkJniImp._SetRemoteWorkModel(model, device_id);
		}

		public void setSensorsRotation(int rotation, int pid, int uid,int device_id)throws RemoteException {
				SdkJniImp._setAxisOrtn(rotation,pid,uid);
		}
		
		public void enableSensorsToApk(boolean enable, int device_id, int pid, int uid)throws RemoteException {
			SdkJniImp._EnableReadSensors(enable,device_id);		
		}

		@Override
		public boolean registerDeviceListener(ILeEventListener listener) throws RemoteException {
			boolean ret = false;
			if(listener == null || clientManger == null)
				return ret;
			listener.pid = Binder.getCallingPid();
			listener.uid = Binder.getCallingUid();
			ret = clientManger.registerDeviceListener(listener);
			if(mkwblemananger != null)
				{
					clientManger.notifyAppDevStatus(mkwblemananger.getKwBLEDevices(), listener.pid, listener.uid);
				}
			if(mBelroNorManager != null)
				{
					clientManger.notifyAppUsbDevStatus(mBelroNorManager.getBelroNorDevList(), listener.pid, listener.uid);
				}
			LogUtils.v("obvabex_SDK_Version =20161101  UID =" + android.os.Process.myUid()+" PID =" + android.os.Process.myPid());


			return ret;

		}
		@Override
		public void setAudioPatch(int pid, int uid, int patch, int device_id)
				throws RemoteException {		
				pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
				if(clientManger != null)
					clientManger.setAudioPatch(pid, uid, patch, device_id);
			}
		
		@Override
		public void remoteSensorCtrl(int enable,int device_id,int pid,int uid)
				throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			LogUtils.v("remoteSensorCtrl status="+enable+" deviceid="+device_id);
			if(mkwblemananger != null)
				mkwblemananger.remoteSensorsCtrl(enable,device_id);
			if(clientManger != null)
				clientManger.remoteSensorsCtrl(enable,pid,uid);
			if(mBelroNorManager != null)
				mBelroNorManager.remoteSensorCtrl(enable == 1, device_id);

		}

		@Override
		public int getMouseResolution(int device_id) throws RemoteException{
			// Falls back to 50 before the BLE manager exists.
			return (mkwblemananger==null?50:mkwblemananger.getMouseResolution(device_id));
		}

		@Override
		public int getDeviceType(int device_id) throws RemoteException{
			return (mkwblemananger==null?0:mkwblemananger.getDeviceType(device_id));
		}

		@Override
		public int getAudioSample(int device_id) throws RemoteException {
			return (mkwblemananger==null?0:mkwblemananger.getAudioSample(device_id));

		}

		@Override
		public void enableCaptureKey(boolean enable,int device_id)throws RemoteException {
			LogUtils.i("enableCaptureKey "+enable +" "+device_id);
			// Key capture is changed only once the BLE manager exists. Native capture is set
			// first, then pass-through on the matching device if one is known.
			if(mkwblemananger != null){
				SdkJniImp._EnableCaptureKey(enable, device_id);
				KwBLEDevice mKwBLEDevice = mkwblemananger.getDeviceById(device_id);
				if(mKwBLEDevice != null)
					mKwBLEDevice.passThroughKeyCtrl(enable);
			}
		}

		@Override
		public void remoteKeyModeCtrl(int mode, int device_id)throws RemoteException {
			SdkJniImp._SetRemoteKeyMode(mode, device_id);
		}

		@Override
		public byte[] getRemoteVersion(int device_id) throws RemoteException {
			return mkwblemananger==null?null:mkwblemananger.getRemoteVersion(device_id);
		}

		@Override
		public void exitReadVoice(int pid, int uid, int device_id) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			// Native voice is disabled for the device only when a client manager exists to drop
			// the caller's read.
			if(clientManger != null) {
				clientManger.exitReadVoice(pid, uid, device_id);
				SdkJniImp._EnableVoice(false,device_id);
			}
		}

		@Override
		public boolean handleMessage(IMessage msg, int pid, int uid,int device_id) throws RemoteException {
			pid = Binder.getCallingPid(); uid = Binder.getCallingUid();
			JniMessage jMsg = new JniMessage();
			boolean result = false;
			LogUtils.v("handleMessage "+msg.mainType+" "+msg.subType);
			switch (msg.mainType) {
				case IMessage.DEFAULT_MAIN_TYPE:
				case IMessage.VIBRATE_REMOTE_EVENT:
					jMsg.mainType = msg.mainType;
					jMsg.subType = msg.subType;
					jMsg.device_id = device_id;
					jMsg.msgInt = msg.mIntMsg;
					jMsg.msgByte = msg.mbyteMsg;
					result = SdkJniImp._HandleMessage(jMsg);
					break;
				case IMessage.FINGER_PRINT_MAIN_TYPE:
					if(clientManger == null)
						return result;
					// A fingerprint request is accepted only from a caller that already has a
					// client buffer. That buffer is then flagged to receive fingerprint data.
					Client mClient = clientManger.getTheClientBuffer(pid, uid);
					if(mClient == null)
						return result;
					mClient.enableFinger = true;
					if(msg.mIntMsg != null) {
						// The ints are copied element by element, so the native message does not
						// share the caller's array.
						jMsg.msgInt = new int[msg.mIntMsg.length];
						for (int i = 0; i < msg.mIntMsg.length; i++) {
							jMsg.msgInt[i] = msg.mIntMsg[i];
						}
					}
					jMsg.mainType = JniMessage.JNI_FINGER_PRINT_MAIN_TYPE;
					jMsg.subType = msg.subType;
					jMsg.device_id = device_id;
					result = SdkJniImp._HandleMessage(jMsg);
					break;
				case IMessage.APP_CTRL_COMMAND:
					switch (msg.subType){
						case IMessage.APP_READ_SENSORS_CTRL:
							if(clientManger != null)
								clientManger.remoteSensorsCtrl(msg.mIntMsg[0],pid,uid);
							SdkJniImp._EnableReadSensors(msg.mIntMsg[0] == 1,-1);
								break;
						case IMessage.SET_SDK_LIB_NAME:
							// Locks the stub so two clients sending this command at the same time
							// cannot both create the native wrapper and run serviceInit.
							synchronized (this) {
								if(mSdkJniImp == null){
									// A null or rejected path creates the wrapper with no library
									// path. Only an accepted path records the caller as the owner
									// that unRegisterClient later checks.
									if(msg.mbyteMsg == null || !isCallerLibrary(new String(msg.mbyteMsg)))
										mSdkJniImp = new SdkJniImp(null);
									else{
										gardetia_pid = pid;
										gardetia_uid = uid;
										mSdkJniImp = new SdkJniImp(new String(msg.mbyteMsg));
									}
									mSdkJniImp.setJniCallBack(BluetoothLeService.this);
									serviceInit();
								}else{
									// Later calls only log the path already loaded next to the one
									// requested; the new path is not loaded.
									String path = " ";
									if(msg.mbyteMsg != null)
										path = path+new String(msg.mbyteMsg);
									LogUtils.v(mSdkJniImp.mSdkJniSoPath +" has been loaded ("+path+")");
								}
							}
							// Runs on every SET_SDK_LIB_NAME call, including repeats, enabling
							// sensor control on devices 0x81 and 0x82 for this caller.
							remoteSensorCtrl(1,0x81,pid,uid);
							remoteSensorCtrl(1,0x82,pid,uid);
							break;

					}
					break;
				case IMessage.GET_SDK_SERVICE_PERSISTEN_STATUS:
					result = persistent_status;
					break;
				default:
					break;
			}

			return result;

		}

	};

	
}
