/*
 * Thin wrappers over android.util.Log that use the shared TAG when no tag is given, plus a hex
 * dump of a byte array.
 */
package com.alviza.utils;

import android.util.Log;

public class LogUtils {
	public static final String TAG = "alviza_sdk";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/* the bytes in hex */
	public static void b(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff prints a negative byte such as -1 as ff, not a sign-extended
			// value.
			sb.append(String.format("%02x ", b & 0xff));
		}
		Log.v(TAG, sb.toString());
	}
}
