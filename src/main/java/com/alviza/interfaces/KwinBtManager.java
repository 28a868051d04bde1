/*
 * Binds this app to a Bluetooth LE service over AIDL, relays the service's callbacks to an
 * app-supplied listener, and keeps a local registry of devices. bindKWBTService looks for the
 * service first among running services, then among running processes, and otherwise binds to its
 * own package. Every path binds through the shared connection scn and arms a 2-second retry timer.
 * Once connected, scn sends the library path, registers the event listener and reads the
 * keep-service flag, which later decides whether unbinding also stops the service. Device events
 * fill a concurrent map of Bluetooth devices and a lock-guarded list of 2.4G devices, and
 * unbinding clears both.
 */
package com.alviza.interfaces;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.JsonReader;

import com.alviza.BluetoothLeService;
import com.alviza.IBluetoothLeService;
import com.alviza.IEventListener;
import com.alviza.ILeEventListener;
import com.alviza.IMessage;
import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class KwinBtManager {
	private int pid=0;
	private int uid=0;
	private IBluetoothLeService mIBluetoothLeService=null;
	private DeviceEventListener mDeviceListener=null;
	private ILeEventListener mILeEventListener=null;
	/**
	 * Holds Bluetooth devices keyed by device id. onDeviceStatus fills it, and unbind and service
	 * disconnect clear it.
	 */
	private ConcurrentHashMap<Integer, KwDevice> mDeviceList=null;
	/**
	 * Holds 2.4G devices. Every access synchronizes on the list itself. Service disconnect does
	 * not clear it; only unbindKBTService does.
	 */
	List<KwDevice> Kw24GUsbDevList = null;
	private Context mContext;
	private ServerStateChange mServerStateChange=null;
	private SystemKehdevManager mSystemKehdevManager=null;
	private boolean isServiceConnected = false;
	FingerPInterface mFingerPInterface = null;
	private TouchCallback mTouchCallback=null;
	/**
	 * Stops a second retry thread from being armed while one is already waiting.
	 */
	boolean timerStart=false;
	/**
	 * Set only by the two-argument bind, and only when the path names an existing file. It is sent
	 * to the service on each connect.
	 */
	String sdklibsoPath=null;
	/**
	 * pid and uid identify this client in every service call. Field initializers run before this
	 * body, so mIEventListener already exists when it is wrapped here.
	 */
	public KwinBtManager(Context context)
	{
		readFunctionConfig();
		mContext=context.getApplicationContext();
		uid=android.os.Process.myUid();
		pid=android.os.Process.myPid();
		mDeviceList=new ConcurrentHashMap<Integer, KwDevice>();
		mILeEventListener=new ILeEventListener(pid,uid,mIEventListener);
		isServiceConnected=false;
		
		mFingerPInterface=new FingerPInterface(pid,uid);
		Kw24GUsbDevList = new ArrayList<KwDevice>();
	}
	public boolean isServiceConnected(){
		return isServiceConnected;
	}
	public FingerPInterface getFingerPInterface(){
		return mFingerPInterface;
	}
	public void registerTouchCallback(TouchCallback tCallback){
		mTouchCallback=tCallback;
	}
	public void setServerStateChange(ServerStateChange callback,SystemKehdevManager mKehdevManager){
		mServerStateChange=callback;
		this.mSystemKehdevManager=mKehdevManager;
	}
	/**
	 * The worker waits 2000 ms. If no connection has arrived by then, it starts the service by
	 * class and binds again. The flag is cleared afterwards, so a later bind can arm a new timer.
	 */
	protected void startBindTimer(){
		if (timerStart==false) {
			timerStart=true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					    e.printStackTrace();
					}
					if(isServiceConnected==false){
						LogUtils.v("bind BluetoothLeService Timeout,restart bind");
						Intent it = new Intent(mContext, BluetoothLeService.class);
						mContext.startService(it);
						mContext.bindService(it,scn,0);
					}
					timerStart=false;
				}
			}).start();
		}
	}
	/**
	 * Only a regular, existing file is accepted. A directory or a missing path skips binding
	 * entirely and reports onDisconnected instead.
	 */
	public void bindKWBTService(DeviceEventListener listener,String ServicelibPath)
	{
		File file=new File(ServicelibPath);
		if(file.isFile()&&file.exists()){
			sdklibsoPath=ServicelibPath;	
			bindKWBTService(listener);
		}else{
			LogUtils.e("connectService error "+ServicelibPath);
			if(mServerStateChange!=null){
				mServerStateChange.onDisconnected();
			}
		}
	}
	public void bindKWBTService(DeviceEventListener listener)
	{
		// Clearing this makes an unexpected disconnect trigger an automatic rebind rather than a
		// report.
		isRequestunbind=false;
		this.mDeviceListener=listener;
		int i=0,infolen=50,max_num=0;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for 50, then 100, 150 and so on services until a shorter list proves all were seen.
		// For example, with 70 running services, the first call returns a full 50, and the second
		// returns 70 < 100, which ends the loop.
		do{
				max_num+=infolen;
				List<RunningServiceInfo> mlist=activityManager.getRunningServices(max_num);
				for(RunningServiceInfo info:mlist){
					// The match is by class name, and the bind targets that exact component, so an
					// instance in another package can be reached.
					if (info.service.getClassName().equals(BluetoothLeService.class.getName()))
					{
						
						 LogUtils.v("sdk service ="+info.service.getClassName()+" uid ="+info.uid+" pid ="+info.pid);
						Intent it = new Intent();
						it.setAction("com.alviza.IBluetoothLeService");
						it.setComponent(info.service);
						mContext.bindService(it,scn,0);
						 startBindTimer();
						return;
					}
				}
				if(mlist.size()<max_num){
					break;//mlist count < max_num maybe no bluetoothleservice run 
				}
		}while(true);		
		List<RunningAppProcessInfo> mRunningAppProcessInfo=activityManager.getRunningAppProcesses();
		RunningAppProcessInfo mProcessInfo=null;
		for(RunningAppProcessInfo appProcess:mRunningAppProcessInfo){
				// As a fallback, looks for a process whose name equals the service class name. Its
				// first package is then used as the bind target.
				if( appProcess.processName.equals(BluetoothLeService.class.getName())){
					mProcessInfo=appProcess;
					break;
				}
		}
		if(mProcessInfo!=null&&mProcessInfo.pkgList!=null&&mProcessInfo.pkgList.length>0){
			LogUtils.v("sdk server is running : "+mProcessInfo.pkgList[0]);
			Intent it = new Intent();
			it.setAction("com.alviza.IBluetoothLeService");
			it.setComponent(mProcessInfo.importanceReasonComponent);
			it.setPackage(mProcessInfo.pkgList[0]);
			mContext.bindService(it,scn,0);
			startBindTimer();
			return;
		}
		if (i==0) {
			Intent it;
			// Bind flags are 0, without BIND_AUTO_CREATE, so this explicit bind only connects once
			// the service is started. Here that start comes from the retry timer two seconds
			// later.
			if(isKeepService==false){
				it = new Intent(mContext, BluetoothLeService.class);
			}else{
				it = new Intent();
				it.setAction("com.alviza.IBluetoothLeService");
				it.setPackage(mContext.getPackageName());
				mContext.startService(it);
				
			}
			mContext.bindService(it,scn,0);
			LogUtils.v("start sdk service isKeepService="+isKeepService);
		}
		 startBindTimer();
	}
	
	/**
	 * Returns false if the remote call throws. mIBluetoothLeService must already be set by
	 * onServiceConnected.
	 */
	public boolean requestConnect(){
		boolean isconnect=false;
		try {
			isconnect= mIBluetoothLeService.requestConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isconnect;
	}
	/**
	 * Linear scan under the list lock. It returns the first device with a matching id, or null.
	 */
	protected KwDevice get24GKwDevice(int device_id){
		KwDevice mKwDevice=null;
		synchronized (Kw24GUsbDevList) {
			for (int id = 0; id < Kw24GUsbDevList.size(); id++) {
				mKwDevice = Kw24GUsbDevList.get(id);
				if(mKwDevice.getDeviceId()==device_id){
					return mKwDevice;
				}
			}
		}
		return null;
	}
	/**
	 * Compares each device's own id rather than using the map key.
	 */
	protected KwDevice getBtKwDevice(int device_id){
		for (KwDevice mKwDevice : mDeviceList.values()) {
			if(mKwDevice.getDeviceId()==device_id){
				return mKwDevice;
			}
		}
		return null;
	}
	
	/**
	 * The flag is set first, so any later disconnect callback reports to mServerStateChange
	 * instead of rebinding. The service is stopped only when it did not report itself as
	 * persistent.
	 */
	public void unbindKBTService(){
			isRequestunbind=true;
			try {
				if(mIBluetoothLeService!=null)
					mIBluetoothLeService.unRegisterClient(pid,uid);
			} catch (RemoteException e) {
			    e.printStackTrace();
			}
			mContext.unbindService(scn);
			if(isKeepService==false){
				Intent it = new Intent(mContext, BluetoothLeService.class);
				mContext.stopService(it);
			}
			mDeviceList.clear();
			synchronized (Kw24GUsbDevList) {
				Kw24GUsbDevList.clear();				
			}
	}
	protected void add24GKeDevice(KwDevice mKwDevice){
			synchronized (Kw24GUsbDevList) {
				 Kw24GUsbDevList.add(mKwDevice);
			}
	}
	public ConcurrentHashMap<Integer, KwDevice> getDevicesMap(){
		return mDeviceList;
	}
	/**
	 * Prefers the 2.4G device with id 0x81. Otherwise it takes the Bluetooth device with the
	 * smallest id; with <=, a tie goes to the later one iterated. For ids 5 and 3 the result is 3.
	 * It returns null when both collections are empty.
	 */
	public KwDevice getP1KwDevice(){
		KwDevice P1KwDevice=get24GKwDevice(0x81);
		if(P1KwDevice==null){
			for (KwDevice mKwDevice : mDeviceList.values()) {
				if(P1KwDevice!=null){					
					if(mKwDevice.getDeviceId()<=P1KwDevice.getDeviceId()){
						P1KwDevice=mKwDevice;
					}
				}else{
					P1KwDevice=mKwDevice;
				}
			}			
		}	
		return P1KwDevice;
	}
	/**
	 * Prefers the 2.4G device with DEPUTY_REMOTE_ID. Otherwise it starts with the first map value
	 * and takes the first later value with a larger id, then stops. For iteration order 5, 3, 7: 5
	 * stays over 3, then 7 wins. With a single device, that device is returned, the same one
	 * getP1KwDevice gives.
	 */
	public KwDevice getP2KwDevice(){
		KwDevice P2KwDevice=get24GKwDevice(RemoteInputManger.DEPUTY_REMOTE_ID);
		if(P2KwDevice==null){
			for (KwDevice mKwDevice : mDeviceList.values()) {
				if(P2KwDevice!=null){					
					if(mKwDevice.getDeviceId()>P2KwDevice.getDeviceId()){
						P2KwDevice=mKwDevice;
						break;
					}
				}else{
					P2KwDevice=mKwDevice;
				}
			}			
		}	
		return P2KwDevice;
	}
	/**
	 * The Bluetooth map is searched first, then the 2.4G list.
	 */
	public KwDevice getDeviceById(int device_id){
		KwDevice mKwDevice=getBtKwDevice(device_id);
		if(mKwDevice==null){
			mKwDevice=get24GKwDevice(device_id);
		}
		return mKwDevice;
	}
	/**
	 * The flag becomes 1 or 0, and the target is the deputy remote id.
	 */
	public void sendP2SensorsCtrl(boolean flags){
		try {
			mIBluetoothLeService.remoteSensorCtrl(flags?1:0, RemoteInputManger.DEPUTY_REMOTE_ID, pid, uid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void sendP1SensorsCtrl(boolean flags){
		try {
			mIBluetoothLeService.remoteSensorCtrl(flags?1:0, 0x81, pid, uid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false when the remote call throws.
	 */
	public boolean openTouchDevice(int screen_width,int screen_height){
		boolean isDevice=false;
		try {
			isDevice=mIBluetoothLeService.openTouchDev(screen_width, screen_height);
		} catch (RemoteException e) {
		    e.printStackTrace();
		}
		return isDevice;
	}
    /**
     * The service takes the slot id s_id first, then px and py, so the argument order differs from
     * this signature.
     */
    public void handleTouchPosition(int px,int py,int s_id,int action,int Slot ){
        try {
			mIBluetoothLeService.inputTouch(s_id, px, py, action, Slot);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
	/**
	 * Passes the game's pid and uid rather than this client's.
	 */
	public void setSensorsRotation(int rotation,int game_pid,int game_uid){
		try {
			mIBluetoothLeService.setSensorsRotation(rotation, game_pid, game_uid, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false both when not connected and when the call fails. The payload is one int, 1 or
	 * 0.
	 */
	public boolean enableReadSensors(boolean flags) {
		boolean isEnable=false;
		if(mIBluetoothLeService!=null){
		try {
			IMessage mIMessage = new IMessage(IMessage.APP_CTRL_COMMAND, IMessage.APP_READ_SENSORS_CTRL);
			mIMessage.mIntMsg = new int[1];
			mIMessage.mIntMsg[0] = flags ? 1 : 0;
			isEnable=mIBluetoothLeService.handleMessage(mIMessage,pid,uid,0);
		} catch (RemoteException e) {
		    e.printStackTrace();
			}
	    }
		return isEnable;
	}
	public int getSDKVersion(){
		return KwBLEUtils.SDK_VERSION_NUM;
	}
/**
 * Receives callbacks from the service. The device registries are a concurrent map and a
 * lock-guarded list.
 */
private final IEventListener.Stub mIEventListener=new IEventListener.Stub() {
		@Override
		public void onKeyEvent(KwKeyEvent mKwKeyEvent) throws RemoteException {
			if(mDeviceListener!=null)
				mDeviceListener.onKeyEvent(mKwKeyEvent);
		}
		
		@Override
		public void onSensorsEvent(KwSensors mJniSensors)throws RemoteException {
			KwDevice mKwBtDevice=null;
			if(mDeviceListener!=null)
			{
				mDeviceListener.onSensorsEvent(mJniSensors);
				// bit 0x80 of the device id marks a 2.4G device
				if((mJniSensors.getDeviceId()&KwDevice.REMOTE_24G_DEVICE_CLASS_ID)==KwDevice.REMOTE_24G_DEVICE_CLASS_ID){
					mKwBtDevice=get24GKwDevice(mJniSensors.getDeviceId());
					if(mKwBtDevice==null){
						mKwBtDevice=new KwDevice(pid, uid, mJniSensors.getDeviceId(),"2016-05-19");
						mKwBtDevice.initIBluetoothLeService(mIBluetoothLeService);
						mKwBtDevice.setName("RC-2.4G");
						add24GKeDevice(mKwBtDevice);
						mKwBtDevice.setDeviceStatus(KwDevice.DEVICE_CONNECTED);
						LogUtils.v("mJniSensors id"+mJniSensors.getDeviceId()+" dev_id"+mKwBtDevice.getDeviceId());
						if(mDeviceListener!=null)
							mDeviceListener.onDeviceStatus(mKwBtDevice, KwDevice.DEVICE_CONNECTED);
					}else{
						mKwBtDevice.setDeviceStatus(KwDevice.DEVICE_CONNECTED);
					}
				}
			}
		}
		
		@Override
		public void onDeviceStatus(int status, int device_id, byte[] address,byte[] name) throws RemoteException {
			KwDevice mKwBtDevice=null;
			if((device_id&KwDevice.REMOTE_24G_DEVICE_CLASS_ID)==KwDevice.REMOTE_24G_DEVICE_CLASS_ID){
				mKwBtDevice=get24GKwDevice(device_id);
				if(mKwBtDevice==null){
					mKwBtDevice=new KwDevice(pid, uid, device_id,new String(address));
					mKwBtDevice.setName(new String(name));
					add24GKeDevice(mKwBtDevice);
				}
			}else{
				mKwBtDevice=getDeviceById(device_id);
				if(mKwBtDevice==null){
					mKwBtDevice=new KwDevice(pid, uid, device_id,new String(address));
					mKwBtDevice.setName(new String(name));
					mDeviceList.put(device_id, mKwBtDevice);
				}
			}
			// Refreshes the service handle on every status event, so devices created before a
			// reconnect get the current binder.
			mKwBtDevice.initIBluetoothLeService(mIBluetoothLeService);
			mKwBtDevice.setDeviceStatus(status);
			if(mDeviceListener!=null)
				mDeviceListener.onDeviceStatus(mKwBtDevice, status);
		}
		@Override
		public void onBattary(int value,int device_id) throws RemoteException{
			KwDevice mKwBtDevice=getDeviceById(device_id);
			if(mKwBtDevice!=null){
				mKwBtDevice.battary=value;
				if(mDeviceListener!=null)
					mDeviceListener.onBattary(value,mKwBtDevice);
			}
		}
		@Override
		public void onRequestConnect(int reqcode) throws RemoteException {
			if (mDeviceListener != null)
				mDeviceListener.onRequestconnect(reqcode);
		}
		@Override
		public void onDeviceVersion(int deviceid, byte[] version)
				throws RemoteException {
			// The listener receives the device's getVersion() result, not the raw bytes.
			KwDevice mKwBtDevice=getDeviceById(deviceid);
			if (mKwBtDevice != null) {
				mKwBtDevice.setVersion(version);
				if (mDeviceListener != null)
					mDeviceListener.onDeviceVersion(mKwBtDevice.getVersion(), mKwBtDevice);
			}
		}
		@Override
		public void handleMessage(IMessage msg) throws RemoteException {
			 switch(msg.getMainType())
			{
			case IMessage.FINGER_PRINT_MAIN_TYPE:
				{
					mFingerPInterface.handleMessage(msg);
				}
				break;
			case IMessage.TOUH_ORG_MSG_TYPE:
				{
					 if(mTouchCallback!=null){
						if(msg.mbyteMsg!=null&&msg.mbyteMsg.length>0&&msg.mIntMsg!=null){
							// Bytes 1 to 3 of mbyteMsg become up to three ids, and byte 0 is
							// passed separately. With a 2-byte message fids is {b1, 0, 0}; bytes
							// beyond index 3 are ignored.
							int[] fids=new int[3];
							for (int i = 0; i < msg.mbyteMsg.length-1 && i < fids.length; i++) {
								fids[i]=msg.mbyteMsg[i+1];
							}
							mTouchCallback.onTuch(msg.mbyteMsg[0], fids, msg.mIntMsg);
						}
					}
				}
				break;
			 case IMessage.USB_REQUEST_PERMISSION:
	            {
	                // Passes true only when the sub type equals USB_REQUEST_PERMISSION_OK.
	                mDeviceListener.onUsbPermission(msg.getSubType()==IMessage.USB_REQUEST_PERMISSION_OK);
	            }
	            break;
			 default:
				break;
			}
		}
	};
	private ServiceConnection scn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtils.e("sdk bindservice onServiceDisconnected");
				isServiceConnected=false;
				if (isRequestunbind==true) {
					if(mServerStateChange!=null)
						mServerStateChange.onDisconnected();
				}else{
					if(mDeviceListener!=null){
						LogUtils.v("restart bind Service");
						bindKWBTService(mDeviceListener);
					}
				}
				mDeviceList.clear();
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtils.v("sdk bindservice onServiceConnected");
			mIBluetoothLeService =IBluetoothLeService.Stub.asInterface(service);
			if (mIBluetoothLeService == null) {
				onServiceDisconnected(name);
			} else {
				try {
					IMessage mIMessage = new IMessage(IMessage.APP_CTRL_COMMAND, IMessage.SET_SDK_LIB_NAME);
					if(sdklibsoPath!=null){
						LogUtils.v("sdklibsoPath ="+sdklibsoPath);
						mIMessage.mbyteMsg=sdklibsoPath.getBytes();
					}
					mIBluetoothLeService.handleMessage(mIMessage,pid,uid,0);
					mIBluetoothLeService.registerDeviceListener(mILeEventListener);
					// Set only after listener registration succeeds. If an earlier remote call
					// throws, onConnected is skipped, but the fingerprint interface is still
					// initialized.
					isServiceConnected=true;
					IMessage msg = new IMessage(IMessage.GET_SDK_SERVICE_PERSISTEN_STATUS, 0);
					isKeepService=mIBluetoothLeService.handleMessage(msg,pid,uid,0);
					LogUtils.v("kehwinsdkService isKeepService ="+isKeepService);
				} catch (RemoteException e) {
				    e.printStackTrace();
				}
				mFingerPInterface.init(mIBluetoothLeService);
				if(mServerStateChange!=null&&isServiceConnected)
					mServerStateChange.onConnected(mSystemKehdevManager);
			}
		}
	};
	/**
	 * Starts false and is overwritten by the service's reply on each connect. It chooses the bind
	 * intent and whether unbind stops the service.
	 */
	boolean isKeepService=false;
	boolean isRequestunbind=false;
	/**
	 * Expects a top-level JSON object. Unknown keys are skipped, and try-with-resources closes the
	 * reader. IO errors are printed, and construction continues.
	 */
	protected void readFunctionConfig()
	{
		// only logs the entries of the optional config file
		File mFile = new File("/data/kehwinsdk.conf");
		if (!mFile.exists())
		{
			LogUtils.v("FunctionConfig is not exists");
		}else{
			try (JsonReader mJsonReader=new JsonReader(new InputStreamReader(new FileInputStream(mFile), "UTF-8"))) {
				mJsonReader.beginObject();
				while (mJsonReader.hasNext()){
					String name=mJsonReader.nextName();
					if(name.equals("isKeepService")){
						LogUtils.v("kehwinsdk.conf isKeepService ="+mJsonReader.nextBoolean());
					}else if(name.equals("version")){
						LogUtils.v("kehwinsdk.conf version:"+mJsonReader.nextString());	
					}else{
						mJsonReader.skipValue();
					}
				}				
				mJsonReader.endObject();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
