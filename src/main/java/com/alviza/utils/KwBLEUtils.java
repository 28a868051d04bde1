package com.alviza.utils;

import android.os.Build;

/**
 * Build switches and protocol codes for the remote. The values are static final constants, so
 * javac inlines them and any class reading one must be rebuilt after a change. SYNC_WAIT_PACK_NUM
 * is 150 / 15 * 8 = 80. The division runs first, so a period that does not divide the wait time
 * rounds down.
 */
public class KwBLEUtils {
	
	public static final int SDK_VERSION_NUM = 20161101;

	/** FEATURE: the device contorl way,mouse , key , game sensors key*/
	public static final int MOUSE_KEY_MODE = 0x00;
	public static final int GAME_KEY_MODE = 0x01;
	public static final int GAME_SENSORS_KEY_MODE = 0x02;

	/** FEATURE: the android system SDK_API version.*/
	public static final int AndroidAPI = 19;
	
	/** FEATURE: the ble service and characteristic UUIDs. */
	public static final String[][] BLE_UUIDS = { { "00001920-0000-1000-8000-00805f9b34fb", "00002b00-0000-1000-8000-00805f9b34fb", "00002b01-0000-1000-8000-00805f9b34fb" }, 
		{ "00001900-0000-1000-8000-00805f9b34fb", "00002b02-0000-1000-8000-00805f9b34fb", "00002b03-0000-1000-8000-00805f9b34fb" }, 
		{ "00001911-0000-1000-8000-00805f9b34fb", "00002b18-0000-1000-8000-00805f9b34fb", "00002b19-0000-1000-8000-00805f9b34fb" }, 
		{ "00010203-0405-0607-0809-0a0b0c0d1911", "00010203-0405-0607-0809-0a0b0c0d2b18", "00002b03-0000-1000-8000-00805f9b34fb" } };

	/** FEATURE: the characteristic value sizes.*/
	public static final int MTU_CHARACTERISTIC_VALUE_SIZE = 120;
	public static final int DEFAULT_CHARACTERISTIC_VALUE_SIZE = 20;
	public static final int CUSTOM_SERVICE_SIZE = 20;
	/** FEATURE: ble connect to ## that was title support,* is any char. */
	public static final String[] Devicename = { "AIS",
												"Picoman control", 
												"Wepico control", 
												"KMSWand", 
												"C1", 
												"WEBOX",
												"IPTV Remote",
												"tSelfi", 
												"ZTE_RC","RC-39100"};
											  

	public static final int MSG_BLEDATA = 0x02;
	public static final int MSG_DEVICEFINDED = 0x01;
	public static final int MSG_DEVICECONNECT = 0x03;
	
	/**
	 * request remote version info;
	 */
	public static final short MSG_TYPE_REMOTEVERSION = 0x14;

	public static final short MSG_TYPE_REMOTE_TYPE = 0x12;

	/**
	 * request notify doing; this is rsp;
	 */
	public static final int MSG_TYPE_RESP_NOTIFY = 0x01;

	/**
	 * disable audio trasfer in air ;this is rsp;
	 */
	public static final int MSG_TYPE_RESP_MIC = 0x02;
	public static final int MSG_TYPE_MIC_CTRL = 0x0E;
	public static final int MSG_TYPE_AUDIO_CLOSE = 0x1F;
	public static final int MSG_TYPE_AUDIO_OPEN = 0x20;

	public static final short MSG_TYPE_AUDIO_SAMPLE = 0x10;
	public static final short AUDIO_12K_SAMPLE = 0x01;
	public static final short AUDIO_8K_SAMPLE = 0x02;
	public static final short MSG_TYPE_BATTARY_VALUE = 0x11;

	public static final int MSG_TYPE_RESP_MOUSE = 0x03;

	public static final int MSG_TYPE_MOUSE_RESOLUTION_W = 0x0B;

	public static final int MSG_TYPE_MOUSE_MODE_W = 0x0D;

	public static final int MSG_TYPE_RESP_IR_REQ = 0x04;

	public static final int MSG_TYPE_RESP_IR_ACK = 0x06;

	public static final int MSG_TYPE_RESP_ACTIVE = 0x05;

	public static final int MSG_TYPE_RESP_IR_DOWN_SUC = 0x07;
	public static final int MSG_TYPE_RESP_IR_REQ_ACK = 0x08;
	public static final int MSG_TYPE_RESP_IR_DATA = 0x09;
	/** realtek notify find me server; this is rsp */
	public static final int MSG_TYPE_FINEDME = 0x0A;
	/** realtek request mouse resolution; this is rsp */
	public static final int MSG_TYPE_MOUSE_MODE_RESOLUTION_R = 0x0C;
	
	/**the finger printId control*/
	public static final int MSG_TYPE_FINGER_PRINT = 0x1E;
	
	/**
	 * the ble chip info
	 */
	public static final int CHIP_VERSION_CSRBLE = 0x1;
	public static final int CHIP_VERSION_REALTEK_BLE = 0x2;
	public static final int CHIP_VERSION_3BBLE = 0x3;
	/**
	 * FEATURE: the ble chip version in use;
	 */
	public static final int blechip_version = CHIP_VERSION_REALTEK_BLE;

	/**
	 * the software version info
	 */
	public static final int SOFTWARE_VERSION_CSRBLE_YDJJ = 0x1;
	public static final int SOFTWARE_VERSION_CSRBLE_QJ = 0x2;
	public static final int SOFTWARE_VERSION_REALTEK_ZG = 0x3;
	public static final int SOFTWARE_VERSION_ZONG_WANG = 0x4;

	/**
	 * FEATURE: the software version in use;
	 */
	public static final int software_version = SOFTWARE_VERSION_REALTEK_ZG;

	/**
	 * FEATURE: the sensor action request time; format ms;
	 */
	public static final long SYNC_PERIOD = 15;
	/**
	 * FEATURE: the sensor sync data pack size. default 60 Bytes;
	 */
	public static final int SYNC_PACK_SIZE = 60;
	/**
	 * FEATURE: every transfer SYNC_PERIOD the pack size of sensor data is settintg value;
	 */
	public static final int SYNC_PERIOD_PACK_NUM = 8;
	/**
	 * FEATURE: the sensor action request times, format ms; default is 150 ms;
	 */
	public static final long SYNC_WAIT_TIMES = 150;
	/**
	 * FEATURE: the sensor sync data pack waitting times. calculate: SYNC_WAIT_TIMES / SYNC_PERIOD * SYNC_PERIOD_PACK_NUM;
	 */
	public static final int SYNC_WAIT_PACK_NUM = (int) (SYNC_WAIT_TIMES / SYNC_PERIOD)
			* SYNC_PERIOD_PACK_NUM;

	/**
	 * FEATURE: radian to angle factor
	 */
	public static final float C_RADIAN_TO_ANGLE = (float) (180 / Math.PI);

	/**
	 * FEATURE: request android phone accelerometer and gyro;
	 */
	public static final int SENSORS_TYPE_ACCE = 0x1;
	public static final int SENSORS_TYPE_GYRO = 0x2;

	/**
	 * FEATURE: is allow finger print.
	 */
	public static final boolean ENABLE_FINGER_PRINT_FUNC = false;

	/**
	 'air mouse receive the rc audio' => 'rc audio data' <= 'none user
	 * interface' =>'the main application activity';
	 */
	public static final int AUDIO_PATCH_MIX = 0x1;
	/**
	 'air mouse receive the rc audio' => 'rc audio data' <= 'user interface';
	 */
	public static final int AUDIO_PATCH_PURE = 0x2;

	public static final boolean ENABLE_APP_CTRL_RC_SENSORS = false;
	public static final boolean ENABLE_AUDIO_TIMER = false;

	/**
	 * The BLE ATT MTU counts a 3-byte header (opcode plus handle), so a 120-byte value needs an
	 * MTU of 123.
	 */
	public static final int REQUEST_MTU_SIZE = MTU_CHARACTERISTIC_VALUE_SIZE + 3;

	public static final int ABLE_RSSI_VALUE = -100;

	public static final boolean persistent = false;
	
	public static final boolean ENABLE_NO_LIMIT_BT_NAME = true;

	public static final short MSG_TYPE_SENSORS_STATUS = 0x13; // the rc feedback
															// sensor status;

	public static final int MSG_TYPE_SENSORS_CTRL = 0xf; // the app allow open
															// sensors; repase
															// it value is
															// sensor type;

	public static final short DEVICE_CONNECT_STATUS_CHANGE = 0x1;
	public static final short DEVICE_INFO_CHANGE = 0x2;
	
	/**allow setting the sdk lib path*/
    public static final boolean ENABLE_SET_SDKLIBPATH_FUNC = true;
	
	/**
	 * find the kw le device 
	 * @param devicename
	 * @return boolean
	 */
	public static boolean isKwBLEDevice(String devicename) {
		// Each listed name acts as a case-sensitive prefix. matches() needs the whole string to
		// match, hence the ".*" suffix. A name containing regex metacharacters would change
		// meaning. A null name returns false.
		boolean result = false;
		if (devicename != null) {
			for (int i = 0; i < Devicename.length; i++) {
				if (devicename.matches(Devicename[i] + ".*")) { 
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/*************************
	 * TEST THE DEVICE FRAME.
	 *************************/
	static long time = 0;
	/**
	 * These counters are static and shared by every caller of testFrame.
	 */
	static int pkgs = 0;
	static int frameRate = 0;

	/**
	 * Counts calls within windows of at least 1000 ms and logs the count of the window just
	 * closed. The call that opens a new window counts as 1. The return value is always 0.
	 */
	public static int testFrame() {
		long time1 = System.currentTimeMillis();
		if ((time1 - time) >= 1000) {
			frameRate = pkgs;
			pkgs = 1;
			time = time1;
			LogUtils.v("frame(s):" + frameRate);
		} else {
			pkgs++;
		}

		return 0;
	}
	
	/**
	 * Thread.sleep takes milliseconds, so time_us is used as milliseconds. An interrupt is printed
	 * and then swallowed, which leaves the thread's interrupt flag cleared.
	 */
	public static void dealay(long time_us) {
		try {
			Thread.sleep(time_us);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Build.VERSION.SDK is the API level as a string. A value that does not parse gives 0.
	 */
	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

}
