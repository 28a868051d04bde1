package com.lanvovel.base;

import android.hardware.usb.UsbDevice;

//用于连接成功后；读取数据的回调接口
public interface BelroNorCallBack{
	public void onPreThread();		/** 在Read和write线程之前调用 用于初始化参数 */
	public void onExitedThread();	/** 在Read和write线程退出时调用 用于释放资源 */
	
	public void onBelroNorMessage(byte[] returnCodes);//当读取到数据后；通过此回调函数将数据传输到调用层
	public void onBelroNorDeviceStatus(UsbDevice usbdevice,int status);//当USB设备插拔时调用
	public void onUsbHasPermission(UsbDevice mUsbDevice);//当USB设备获得权限时调用
	public boolean openHidraw();//打开Android系统设备节点到 Hidraw
	public boolean	readHidraw();//从Android系统设备节点读取数据
	public boolean getHidrawStatus();//获取Android系统设备节点状态
	public void checkSensorsStatus();//检测sensors送过来的输入
}
