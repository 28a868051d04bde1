/*
 * Stores one int operation mode, initially STATUS_DEFAULT; setOperationMode overwrites it with any
 * value, unchecked against the three constants.
 */
package com.alviza.Ledev;

public class BTSwitchManager {
	public static final int STATUS_DEFAULT = 0;
	public static final int TURN_ON_OFF = 1;
	public static final int TURN_ONOFF_DISCOVERY = 2;  //turn on 后 扫描
	
	private int Oper_mode = STATUS_DEFAULT;
	
	public void setOperationMode(int mode) {
		Oper_mode = mode;
	}
	
	public int getOperationMode() {
		return Oper_mode;
	}
}
