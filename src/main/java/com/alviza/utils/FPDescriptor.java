/*
 * Maps fingerprint-module command codes and status codes to short readable strings for logging or
 * display. The command constants are declared here, while the status codes come from
 * FingerPInterface. Any code that matches no case falls through to a fixed fallback text.
 */
package com.alviza.utils;

import com.alviza.interfaces.FingerPInterface;

public class FPDescriptor {
	
	/* FP device command types */
	public static final int TYPE_REGISTER_USER_RESP_1 = 0x1;
	public static final int TYPE_REGISTER_USER_RESP_2 = 0x2;
	public static final int TYPE_REGISTER_USER_RESP_3 = 0x3;
	public static final int TYPE_DELETE_USER = 0x4;
	public static final int TYPE_DELETE_ALL_USER = 0x5;
	public static final int TYPE_MATCH_USER = 0xb;
	public static final int TYPE_MATCH_ALL_USER = 0xc;

	/**
	 * Returns the fallback text for any code outside the seven listed, such as 0x6 or 0xa, because
	 * no case assigns descr for them.
	 */
	public static String getCommadDescr(int cmd) {
		String descr = "Unkown commad type";
		switch (cmd) {
		case TYPE_REGISTER_USER_RESP_1:
			descr = "Register resp_1";
			break;
		case TYPE_REGISTER_USER_RESP_2:
			descr = "Register resp_2";
			break;
		case TYPE_REGISTER_USER_RESP_3:
			descr = "Register resp_3";
			break;
		case TYPE_DELETE_USER:
			descr = "Delete the user";
			break;
		case TYPE_DELETE_ALL_USER:
			descr = "Delete all users";
			break;
		case TYPE_MATCH_USER:
			descr = "Match the user";
			break;
		case TYPE_MATCH_ALL_USER:
			descr = "Match all users";
			break;
		default:
			break;
		}
		return descr;
	}

	/* FP command status codes */
	public static String getCommandStatusDescr(int status) {
		// Each matched status text starts with a space, and the Failed text also ends with one;
		// the fallback text has neither.
		String descr = "Unkown status";
		switch (status) {
		case FingerPInterface.ACK_SUCCESS:
			descr = " Success";
			break;
		case FingerPInterface.ACK_FAIL:
			descr = " Failed ";
			break;
		case FingerPInterface.ACK_FULL:
			descr = " No space";
			break;
		case FingerPInterface.ACK_NOUSER:
			descr = " The user can't be found";
			break;
		case FingerPInterface.ACK_USER_EXIST:
			descr = " The user is exist";
			break;
		case FingerPInterface.ACK_TIMEOUT:
			descr = " Timeout";
			break;
		default:
			break;
		}
		return descr;
	}
}
