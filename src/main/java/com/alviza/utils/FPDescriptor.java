package com.alviza.utils;

public class FPDescriptor {
	
	/* FP device command types */
	public static final int TYPE_REGISTER_USER_RESP_1 = 0x1;
	public static final int TYPE_REGISTER_USER_RESP_2 = 0x2;
	public static final int TYPE_REGISTER_USER_RESP_3 = 0x3;
	public static final int TYPE_DELETE_USER = 0x4;
	public static final int TYPE_DELETE_ALL_USER = 0x5;
	public static final int TYPE_MATCH_USER = 0xb;
	public static final int TYPE_MATCH_ALL_USER = 0xc;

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
		String descr = "Unkown status";
		switch (status) {
		case 0:
			descr = " Success";
			break;
		case 1:
			descr = " Failed ";
			break;
		case 2:
			descr = " No space";
			break;
		case 5:
			descr = " The user can't be found";
			break;
		case 7:
			descr = " The user is exist";
			break;
		case 8:
			descr = " Timeout";
			break;
		default:
			break;
		}
		return descr;
	}
}
