/*
 * Callbacks a listener implements to receive connect requests, device status and version, USB
 * permission results, sensor readings, key events and battery levels.
 */
package com.alviza.interfaces;

import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;

public interface DeviceEventListener {
	public void  onRequestconnect(int device_id);
	public void  onDeviceStatus(KwDevice device, int status);
	public void  onDeviceVersion(byte version[], KwDevice device);
	public void  onUsbPermission(boolean hasPermission);
	public void  onSensorsEvent(KwSensors sen);
	public void  onKeyEvent(KwKeyEvent event);
	public void  onBattary(int battary, KwDevice dev);
}
