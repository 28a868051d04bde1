/*
 * Exposes a process-wide singleton that connects this app to a background remote-control service
 * and relays device events to app callbacks. `init` creates the instance with the application
 * context and a `RemoteInputManger`. `connectServer` records this process's uid and pid, creates
 * the `KwinBtManager` and binds the service with an internal event listener. That listener sends
 * status, battery, version, USB-permission and connect-request events to the registered
 * `DeviceStatusCallBack`, and key and sensor events to the `RemoteInputManger`. `init` must run
 * before `connectServer` or the register methods, and after `disconnectServer` the instance is
 * gone until `init` runs again.
 */
package com.alviza.interfaces;

import android.content.Context;
import android.os.RemoteException;

import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;
import com.alviza.utils.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemKehdevManager {
	public static final int SENSOR_MANAGER = 2;
	public static final int KEY_MANAGER = 1;
	public static final int CTRL_MANAGER = 3;
	private static SystemKehdevManager instance = null;
	private Context mContext;
	private KwinBtManager kbtm;
	/**
	 * Filled from this process by `connectServer` and passed to `setSensorsRotation`; both stay 0
	 * until a connect call.
	 */
	private int uid = 0;
	private int pid = 0;
	/**
	 * `checkRemoteOnline` compares `KwDevice.getDeviceStatus()` against this value.
	 */
	public static final int DEVICE_ONLINE = 1;
	public static final int DEVICE_NOT_ONLINE = 0;
	/**
	 * Holds a single callback, so each registration replaces the previous one.
	 */
	private DeviceStatusCallBack mDeviceStatusCallBack = null;
	RemoteInputManger mRemoteInputManger = null;
	public static final int SENSORS_TYPE_PZ90 = 1;
	public static final int SENSORS_TYPE_NORMAL = 0;

	/**
	 * Passed to `bindKWBTService`. Status-type events are routed through the static instance,
	 * while key and sensor events go through the enclosing object's `mRemoteInputManger`.
	 */
	private DeviceEventListener mDeviceListener = new DeviceEventListener() {

		@Override
		public void onDeviceStatus(KwDevice btdev, int status) {
			// Reads the static instance rather than the enclosing object, so after
			// `disconnectServer` clears it the event is only logged and dropped.
			if (instance != null) {
				if (instance.mDeviceStatusCallBack == null)
					LogUtils.i("mDeviceStatusCallBack == null ");
				else
					instance.mDeviceStatusCallBack.onDeviceStatus(btdev, status);
			} else {
				LogUtils.i("instance == null status");
			}

		}

		@Override
		public void onKeyEvent(KwKeyEvent mKwKeyEvent) {
			// A null manager means the key event is logged and discarded rather than queued.
			if (SystemKehdevManager.this.mRemoteInputManger != null) {
				SystemKehdevManager.this.mRemoteInputManger
						.onKeyEvent(mKwKeyEvent);
			} else
				LogUtils.i("mRemoteInputManger == null event");

		}

		@Override
		public void onSensorsEvent(KwSensors mJniSensors) {
			if (SystemKehdevManager.this.mRemoteInputManger != null) {
				SystemKehdevManager.this.mRemoteInputManger
						.onSensorChanged(mJniSensors);
			} else
				LogUtils.i("mRemoteInputManger == null");
		}

		@Override
		public void onRequestconnect(int req_code) {
			if (instance != null) {
				if (instance.mDeviceStatusCallBack != null)
					instance.mDeviceStatusCallBack.onRequestConnect(req_code);
			} else
				LogUtils.i("instance == null onreq");
		}

		// The service reports value first and device second, and the callback takes them in the
		// opposite order.
		@Override
		public void onBattary(int value, KwDevice btdev) {
			if (instance != null) {
				if (instance.mDeviceStatusCallBack != null)
					instance.mDeviceStatusCallBack.onBattery(btdev, value);
			}
		}

		@Override
		public void onDeviceVersion(byte[] version, KwDevice btdev) {
			if (instance != null) {
				if (instance.mDeviceStatusCallBack != null)
					instance.mDeviceStatusCallBack
							.onDeviceVersion(btdev, version);
			}

		}

		@Override
		public void onUsbPermission(boolean flags) {
			if (instance != null) {
				if (instance.mDeviceStatusCallBack != null)
					instance.mDeviceStatusCallBack.onUsbHasPermission(flags);
			}

		}

	};

	private SystemKehdevManager(Context context) {
		// Keeps the application context instead of the passed one, so a passed Activity is not
		// held by this constructor.
		mContext = context.getApplicationContext();
		mRemoteInputManger = new RemoteInputManger();
	}

	public FingerPInterface getFingerPInterface() {
		// `kbtm` is only set by `connectServer`, so calling this before connecting dereferences
		// null and throws `NullPointerException`.
		return kbtm.getFingerPInterface();
	}

	public void registerTouchCallback(TouchCallback mTouchCallback) {
		kbtm.registerTouchCallback(mTouchCallback);
	}

	/**
	 * Creates or updates the singleton only; no service binding happens until `connectServer` is
	 * called.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new SystemKehdevManager(context);
		} else
			instance.mContext = context;
	}

	public void sendP2SensorsCtrl(boolean flags) {
		kbtm.sendP2SensorsCtrl(flags);
	}

	public void sendP1SensorsCtrl(boolean flags) {
		kbtm.sendP1SensorsCtrl(flags);
	}

	/**
	 * SDK初始化方法
	 * 
	 * @param context
	 *            安卓的上下文
	 * @param mServerStateChange
	 *            SDK与服务连接状态的回调
	 */
	public static synchronized void init(Context context, ServerStateChange mServerStateChange) {
		if (instance == null) {
			instance = new SystemKehdevManager(context);
		} else
			instance.mContext = context;
		// Binding runs even when the instance already existed, but `connectServer` skips the bind
		// if the service is already connected.
		connectServer(mServerStateChange);
	}

	/**
	 * SDK初始化方法
	 * 
	 * @param context
	 *            安卓的上下文
	 * @param mServerStateChange.
	 *            SDK与服务连接状态的回调
	 * @param sdklibsoPath
	 *            sdk依赖的so及adb命令所在的文件根目录
	 * 
	 */
	public static synchronized void init(Context context, ServerStateChange mServerStateChange, String sdklibsoPath) {
		if (instance == null) {
			instance = new SystemKehdevManager(context);
		} else
			instance.mContext = context;
		connectServer(mServerStateChange, sdklibsoPath);
	}

	/**
	 * 连接至后台服务
	 * 
	 * @param mServerStateChange
	 *            SDK与服务连接状态的回调
	 */
	public static void connectServer(ServerStateChange mServerStateChange) {
		// Dereferences the static instance directly, so `init` must have run first.
		instance.uid = android.os.Process.myUid();
		instance.pid = android.os.Process.myPid();
		instance.mServerStateChange = mServerStateChange;
		// The manager is created once and reused. A repeat call while connected only replaces the
		// stored `ServerStateChange` and does not rebind.
		if (instance.kbtm == null)
			instance.kbtm = new KwinBtManager(instance.mContext);
		if (!instance.kbtm.isServiceConnected()) {
			instance.kbtm.setServerStateChange(mServerStateChange, instance);
			instance.kbtm.bindKWBTService(instance.mDeviceListener);
		}

	}

	/**
	 * 连接至后台服务
	 * 
	 * @param mServerStateChange
	 *            SDK与服务连接状态的回调
	 * @param sdklibsoPath
	 *            sdk依赖的so及adb命令所在的文件根目录
	 * 
	 */
	public static void connectServer(ServerStateChange mServerStateChange, String sdklibsoPath) {
		instance.uid = android.os.Process.myUid();
		instance.pid = android.os.Process.myPid();
		instance.mServerStateChange = mServerStateChange;
		if (instance.kbtm == null)
			instance.kbtm = new KwinBtManager(instance.mContext);
		if (!instance.kbtm.isServiceConnected()) {
			instance.kbtm.setServerStateChange(mServerStateChange, instance);
			// Same flow as the one-argument overload, with the library root path handed on to the
			// bind call.
			instance.kbtm.bindKWBTService(instance.mDeviceListener, sdklibsoPath);
		}

	}

	private ServerStateChange mServerStateChange;

	/**
	 * 断开与后台服务的连接
	 */
	public void disconnectServer() {
		LogUtils.i("disconnectServer");
		// Unbinds before notifying, so `onDisconnected` runs after the service link is released.
		if (kbtm != null) {
			kbtm.unbindKBTService();
			kbtm = null;
		}
		if (mServerStateChange != null) {
			mServerStateChange.onDisconnected();
			mServerStateChange = null;
		}
		if (mRemoteInputManger != null) {
			mRemoteInputManger.clear();
		}
		mContext = null;
		// With the singleton cleared, the listener drops status events and a later `init` builds a
		// fresh instance.
		instance = null;
	}

	/**
	 * 设置陀螺仪
	 */
	public void setSensorsRotation(int mode) {
		if (null != kbtm) {
			// Sends the uid and pid recorded at connect time, which are 0 if `connectServer` never
			// ran.
			kbtm.setSensorsRotation(mode, pid, uid);
		}
	}

	public int runningApp(int manager, int gameuid, int gamepid) throws RemoteException {
		if (null != kbtm) {
			// Forwards the given game process ids instead of this process's ids. The method
			// returns 1 when forwarded and 0 when no manager exists.
			kbtm.setSensorsRotation(manager, gamepid, gameuid);
			return 1;
		} else
			return 0;
	}

	/**
	 * 查询遥控是否在线
	 * 
	 * @param device_id
	 *            设备id
	 * @return true在线 false不在线
	 * @throws RemoteException
	 */
	public boolean checkRemoteOnline(int device_id) throws RemoteException {
		if (null != kbtm) {
			KwDevice mKwDevice = kbtm.getDeviceById(device_id);
			if (mKwDevice != null) {
				// Only an exact `DEVICE_ONLINE` status counts; a missing device or any other
				// status gives false.
				if (mKwDevice.getDeviceStatus() == SystemKehdevManager.DEVICE_ONLINE)
					return true;
			}
		}
		return false;
	}

	/**
	 * 获取鼠标分辨率
	 * 
	 * @return 鼠标分辨率，未连接时为50
	 * @throws RemoteException
	 */
	public int getMouseResolution() throws RemoteException {
		if (null != kbtm) {
			// Device id 0 is queried. Without a manager or device the fixed 50 below is returned.
			KwDevice mKwDevice = kbtm.getDeviceById(0);
			if (mKwDevice != null) {
				return mKwDevice.getMouseResolution();
			}
		}
		return 50;
	}

	/**
	 * 设置鼠标分辨率
	 * 
	 * @param rel
	 *            鼠标分辨率
	 * @return 大于0表示成功
	 * @throws RemoteException
	 */
	public int setMouseResolution(int rel) throws RemoteException {
		if (null != kbtm) {
			// Applies the resolution to every device in the map. The method returns 1 even for an
			// empty map, and -1 only when the manager or map is null.
			ConcurrentHashMap<Integer, KwDevice> mHashMap = kbtm.getDevicesMap();
			if (mHashMap != null) {
				Iterator<Map.Entry<Integer, KwDevice>> miterator = mHashMap
						.entrySet().iterator();
				while (miterator.hasNext()) {
					Map.Entry<Integer, KwDevice> mMap = miterator.next();
					KwDevice mKwDevice = mMap.getValue();
					if (mKwDevice != null)
						mKwDevice.setMouseResolution(rel);
				}
				return 1;
			}
		}
		return -1;
	}

	/**
	 * 获取主遥控实例
	 * 
	 * @return 主遥控实例，在未连接时返回null
	 */
	public KwDevice getP1Remote() {
		// Null before `connectServer` or after `disconnectServer`, since both leave `kbtm` null.
		return kbtm == null ? null : kbtm.getP1KwDevice();
	}

	/**
	 * 获取分遥控实例
	 * 
	 * @return 分遥控实例，在未连接时返回null
	 */
	public KwDevice getP2Remote() {
		return kbtm == null ? null : kbtm.getP2KwDevice();
	}

	/**
	 * 获取设备实例
	 * 
	 * @param device_id
	 *            设备id
	 * @return 遥控实例，在未连接时返回null
	 */
	public KwDevice getKwDeviceById(int device_id) {
		return kbtm == null ? null : kbtm.getDeviceById(device_id);
	}

	/**
	 * 获取设备实例列表
	 * 
	 * @return 遥控实例，在未连接时返回null
	 */
	public ConcurrentHashMap<Integer, KwDevice> getDevicesHashMap() {
		if (kbtm == null) {
			LogUtils.i("getDevicesHashMap kbtm == null");
			return null;
		} else
			return kbtm.getDevicesMap();
	}

	public void readSensorsCtrl(boolean flags) {
		if (kbtm == null)
			LogUtils.v("kbtm == null");
		else
			kbtm.enableReadSensors(flags);
	}

	/**
	 * 请求与遥控器建立连接，请使用{@link #checkRemoteOnline(int)}查询连接状态
	 * 
	 * @return true表示调用成功
	 */
	public boolean requestConnect() {
		// Short-circuits to false without a manager, so a true result only means the request call
		// itself succeeded.
		return kbtm != null && kbtm.requestConnect();
	}

	/**
	 * 注册通知连接状态变更的回调函数，请使用单例模式
	 * 
	 * @param mDeviceStatusCallBack
	 *            待注册的实例
	 */
	public void registerDeviceStatusListener(DeviceStatusCallBack mDeviceStatusCallBack) {
		// Writes to the static instance rather than `this`, so the callback lands on the current
		// singleton.
		instance.mDeviceStatusCallBack = mDeviceStatusCallBack;
	}

	/**
	 * 注册主遥控输入事件回调函数，请使用单例模式
	 * 
	 * @param mRemoteInputListener
	 *            待注册的实例
	 */
	public void registerRemoteInputListener(RemoteInputListener mRemoteInputListener) {
		// Registration is delegated to the shared input manager that also receives the listener's
		// key and sensor events.
		instance.mRemoteInputManger.registerRemoteInputListener(mRemoteInputListener);
	}

	/**
	 * 注册副遥控输入事件回调函数，请使用单例模式
	 * 
	 * @param mDeputyRemoteListener
	 *            待注册的实例
	 */
	public void registerDeputyRemoteListener(DeputyRemoteListener mDeputyRemoteListener) {
		instance.mRemoteInputManger.registerDeputyRemoteListener(mDeputyRemoteListener);
	}
}
