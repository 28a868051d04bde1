/*
 * Keeps one USB device's handle, claimed interface, in and out endpoints and open connection, plus
 * an attach/detach flag and VID/PID info, and wraps bulk transfers over them. The connection,
 * interface and endpoints must be set before claimInterface, write or read; until then these
 * return false or -1 without touching the device. closeConnection releases the interface before
 * closing the connection, and it leaves every field set.
 */
package com.lanvovel.base;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class BelroNorDevice {
	public static final int USB_DEVICE_ATTACHED = 0x01;
	public static final int USB_DEVICE_DETACHED = 0x02;
	
	private UsbDevice mUsbDevice = null;
	private UsbInterface mUsbInterface = null;
	private UsbEndpoint outUsbEndpoint = null;
	private UsbEndpoint inUsbEndpoint = null;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	private UsbHidInfo	 mUsbHidInfo = null;//包含VID 和 PID
	/**
	 * Starts as detached until setUsbDeviceStatus reports USB_DEVICE_ATTACHED.
	 */
	private int   usb_device_status = BelroNorDevice.USB_DEVICE_DETACHED;//USB设备状态
	
	
	public void setUsbDeviceStatus(int status)//当usbdevice 被插上或拔出时 获取USB状态
	{
		usb_device_status = status;
	}
	
	public int getUsbDeviceStatus()
	{
		return usb_device_status;
	}
	
	public void setUsbHidInfo(UsbHidInfo info)
	{
		mUsbHidInfo = info;
	}
	

	public UsbHidInfo getUsbHidInfo()
	{
		return mUsbHidInfo ;
	}
	
	public UsbDevice getUsbDevice()
	{
		return mUsbDevice;
	}
	
	public void setUsbDevice(UsbDevice usbdevice)
	{
		mUsbDevice = usbdevice;
	}
	
	public void setUsbDeviceConnection(UsbDeviceConnection connection)
	{
		mUsbDeviceConnection = connection;
	}
	
	public boolean claimInterface(boolean force)
	{
		if(mUsbInterface == null || mUsbDeviceConnection == null)
		{
			return false;
		}
		
		return mUsbDeviceConnection.claimInterface(mUsbInterface, force);//获得USB接口的独占访问权
	}
	
	public void setUsbInterface(UsbInterface uinterface)
	{
		mUsbInterface = uinterface;
	}
	
	public void setInUsbEndpoint(UsbEndpoint point)
	{
		inUsbEndpoint = point;
	}
	
	public void setOutUsbEndpoint(UsbEndpoint point)
	{
		outUsbEndpoint = point;
	}
	
	/**
	 * Returns the byte count sent, or a negative value on failure; the -1 from the guard looks the
	 * same as a failed transfer.
	 */
	public int write(byte[] data)
	{
		if(mUsbDeviceConnection == null || data == null || outUsbEndpoint == null )
		{
			return -1;
		}
		
		return mUsbDeviceConnection.bulkTransfer(outUsbEndpoint, data, data.length, 3000);//3s 超时
	}
	
	/**
	 * Fills at most data.length bytes and waits up to 2000 ms, so the buffer size caps one read.
	 */
	public int read(byte[] data)
	{
		if(mUsbDeviceConnection == null || data == null ||inUsbEndpoint == null)
		{
			return -1;
		}
		
		return  mUsbDeviceConnection.bulkTransfer(inUsbEndpoint, data, data.length, 2000);//2s 超时
	}
	
	/**
	 * The interface is released while the connection is still open, since closing first would
	 * leave nothing to release it through.
	 */
	public void closeConnection()
	{
		if(mUsbDeviceConnection != null)
		{
			if(mUsbInterface != null)
			{
				mUsbDeviceConnection.releaseInterface(mUsbInterface);
			}
			mUsbDeviceConnection.close();
		}
	}
	
}
