/*
 * A narrower callback set for connect requests, device status, version, USB permission and
 * battery, most of them carrying the KwDevice or device id concerned.
 */
package com.alviza.interfaces;

public interface DeviceStatusCallBack {
	
	public void onRequestConnect(int device_id);
	public void onDeviceStatus(KwDevice dev, int status);
	public void onDeviceVersion(KwDevice device, byte version[]);
	public void onUsbHasPermission(boolean hasPermission);
	public void onBattery(KwDevice device, int battary);

}
