/*
 * Holds a message for native code: a main type and a subtype, a device id, and optional byte or
 * int payloads. The create methods allocate a payload and return its length.
 */
package com.obvabex.ledata;

public class JniMessage {
	public static final int DEFAULT_MAIN_TYPE = 0;
	public static final int JNI_FINGER_PRINT_MAIN_TYPE = 1;
	
	public static final int JNI_TYPE_TRANSFER_MSG_TYPE = 0x16;
	public static final int JNI_24GREMOTE_ACTIVE_TYPE = 0x17;
	public static final int TYPE_TOUCH_ORG_DATA = 0x18;
	public static final int JNI_24G_HIDRAW_MSG = 0x19;
	public static final int JNI_24G_SET_REMOTE_MODEL = 0x1a;
	public static final int JNI_24G_UART_WRITE = 0x1c;
	
	public static final int JNI_ATTACH_CURRENT_THREAD = 0x1d;
	public static final int JNI_DETACH_CURRENT_THREAD = 0x1e;
	
	public static final int JNI_GET_HIDRAW_STATUS = 0x20;
	public static final int JNI_READ_HIDRAW = 0x21;
	public static final int JNI_OPEN_HIDRAW = 0x22;
	
	public static final int JNI_DEVICE_DISCONNECT = 0x23;
	
	public static final int JNI_SENSORS_OPEN  = 0x24;
	public static final int JNI_SENSORS_CLOSE = 0x25;
	public static final int JNI_READ_SENSORS_STATUS = 0x26;
	public static final int JNI_POLL_SENSORS_HAL_SER = 0x27;
	
	public static final int DEFAULT_SUB_TYPE = 0;

	/**
	 * The defaults are 0, which matches DEFAULT_MAIN_TYPE and DEFAULT_SUB_TYPE.
	 */
	public int mainType = DEFAULT_MAIN_TYPE;
	public int subType = DEFAULT_SUB_TYPE;
	public int device_id = 0;
	public byte[] msgByte = null;
	public int[] msgInt = null;

	/**
	 * Replaces any earlier msgInt with a zero-filled array; a negative len throws
	 * NegativeArraySizeException.
	 */
	public int createMsgInt(int len){
		msgInt = new int[len];
		return len;
	}
	
	/**
	 * Works like createMsgInt, but for msgByte.
	 */
	public int createMsgByte(int len){
		msgByte = new byte[len];
		return len;
	}
}
