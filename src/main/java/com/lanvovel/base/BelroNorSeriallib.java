/*
 * Manages the app's link to a whitelisted USB HID device. A single instance, built from the first
 * Context passed in, registers a receiver for attach, detach and permission broadcasts. Opening
 * goes one of two ways: if the read thread finds hidraw it is switched to hidraw mode; otherwise
 * permission is requested or, once granted, interrupt endpoints are located, a connection is
 * opened, the interface is claimed and the write and read threads are started around the shared
 * BelroNorDevice. Register the callback before opening, because the threads take the callback they
 * are built with, and writes reach the device only by being queued on the write thread.
 */
package com.lanvovel.base;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alviza.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BelroNorSeriallib {
	final public static String TAG = "KW_LOG"; 
	/**
	 * The permission PendingIntent broadcasts this action, and recvBorad filters on the same
	 * string, so the grant result comes back through the receiver.
	 */
	public static final String ACTION_USB_PERMISSION = "hk.com.harbourlight.USB_PERMISSION";
	private static BelroNorSeriallib mInstance = null;
	UsbManager mUsbManager = null;
	/**
	 * Whitelist of product/vendor pairs, each expecting 32-byte interrupt packets in both
	 * directions; iskwUsbDevice and removeUsbHidInfo lock on this list object.
	 */
	List<UsbHidInfo> BelroNorHidInfo = new ArrayList<UsbHidInfo>() {
	    { 
	    	add(new UsbHidInfo(0x5738,0x0482,32,32));//无线
	    	add(new UsbHidInfo(0x5738,0x0484,32,32));//无线
	    	add(new UsbHidInfo(0x0001,0x0147,32,32));//auth
	    	add(new UsbHidInfo(0x1E32,0x1E31,32,32));//auth
	    	add(new UsbHidInfo(0x0060,0x0417,32,32));//auth
	    	add(new UsbHidInfo(0x1000,0x060A,32,32));//auth
	    	add(new UsbHidInfo(0x1000,0x0600,32,32));//auth
	    	add(new UsbHidInfo(0x1000,0x0610,32,32));//auth
	    	add(new UsbHidInfo(0x1011,0x0610,32,32));//auth
	    	
	    	add(new UsbHidInfo(0x028E,0x045E,32,32));//Xbox 360 无线
	    	add(new UsbHidInfo(0x3517,0x0591,32,32));
	    	add(new UsbHidInfo(0x5215,0x0C45,32,32));
	    	add(new UsbHidInfo(0x1002,0x060A,32,32));
	    	add(new UsbHidInfo(0x0002,0x1C4F,32,32));//KEYBOARD
	    	add(new UsbHidInfo(0x0304,0x2A35,32,32));
	  
	    } 
	}; 
	
	/**
	 * Holder shared with both threads; openUsbDevice(UsbHidInfo) fills in its info, endpoints,
	 * interface, connection and status.
	 */
	BelroNorDevice mBelroNorDevice = null;
	/**
	 * Threads keep the callback given when they are built, so a later registration reaches the
	 * read thread only through init at the next open.
	 */
	private BelroNorCallBack    mBelroNorCallBack = null;
	UsbReadThread mUsbReadThread = null;
	UsbWriteThread mUsbWriteThread = null;
	private PendingIntent mPermissionIntent ;
	
	private BelroNorSeriallib(Context context)
	{
		// Registering on the application context ties the receiver to the app rather than the
		// caller; as the constructor runs once, it is registered once.
		mUsbManager = (UsbManager)(context.getSystemService(Context.USB_SERVICE));
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		mBelroNorDevice = new BelroNorDevice();
		
		IntentFilter inf = new IntentFilter();
		inf.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		inf.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		inf.addAction(ACTION_USB_PERMISSION);
		context.getApplicationContext().registerReceiver(recvBorad, inf);
	}

	/**
	 * The context matters only on the first call; later callers get the existing instance and
	 * their context is ignored.
	 */
	public static synchronized BelroNorSeriallib getInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new BelroNorSeriallib(context);
		}
		
		return mInstance;
	}
	
	public void registerBelroNorCallBack(BelroNorCallBack callBack) {
		mBelroNorCallBack = callBack;
	}

	public HashMap<String, UsbDevice> getUsbDeviceHasMap()
	{
		 return mUsbManager.getDeviceList();
	}
	

	//按VID PID扫描设备列表
	public synchronized UsbDevice scanBelroNorDevice(UsbHidInfo info)
	{
		// Returns the first attached device whose product and vendor ids both equal info's, or
		// null. HashMap iteration order is unspecified, so with two identical devices either may
		// come back.
		UsbDevice mUsbDevice = null;
		HashMap<String, UsbDevice> mList = mUsbManager.getDeviceList();
		
		if (mList != null) {
			LogUtils.i(TAG,"refresh Device size: "+ mList.size());
			Iterator<UsbDevice> deviceIterator = mList.values().iterator();

			while (deviceIterator.hasNext()) {
				mUsbDevice = deviceIterator.next();
				
				LogUtils.i(TAG,"Device PID:" + mUsbDevice.getProductId() + " Device VID:" + mUsbDevice.getVendorId());
				if(mUsbDevice.getProductId()  == info.getProductId() && mUsbDevice.getVendorId() == info.getVendorId())
				{
					return mUsbDevice;
				}
				
			}
		}
		
		return null;
	}

	
	//扫描设备列表，返回第一个支持的设备
	public synchronized UsbDevice scanBelroNorDevice()
	{
		// Same scan, but matches against the whole whitelist through iskwUsbDevice.
		UsbDevice mUsbDevice = null;
		HashMap<String, UsbDevice> mList = mUsbManager.getDeviceList();
		
		if (mList != null) {
			LogUtils.i("refresh Device size: "+ mList.size());
			Iterator<UsbDevice> deviceIterator = mList.values().iterator();

			while (deviceIterator.hasNext()) {
				mUsbDevice = deviceIterator.next();
				
				LogUtils.i(TAG,"Device PID:" + mUsbDevice.getProductId() + " Device VID:" + mUsbDevice.getVendorId());
				if(iskwUsbDevice(mUsbDevice) == true)
				{
					return mUsbDevice;
				}
				
			}
		}
		else
		{
			LogUtils.v("DeviceList == null");
		}
		
		return null;
	}
	

	public boolean iskwUsbDevice(UsbDevice device)
	{
		// A NullPointerException, for example from a null device or entry, makes the result false
		// instead of propagating.
		synchronized(BelroNorHidInfo)
		{
			try{
				for(UsbHidInfo mUsbHidInfo :BelroNorHidInfo)
				{
					if(device.getProductId() == mUsbHidInfo.getProductId() && device.getVendorId() == mUsbHidInfo.getVendorId())
					{
						return true;
					}
				}
			}
			catch(NullPointerException e)
			{
				return false;
			}
		}
		
		return false;
	}

	public void addBelroNorHidInfo(UsbHidInfo info)
	{
		if(info != null)
		{
			// Null info and pairs already listed are ignored; this duplicate scan runs before the
			// lock, and only the add is synchronized.
			for(int i = 0;i < BelroNorHidInfo.size();i++)
			{
				UsbHidInfo mUsbHidInfo = BelroNorHidInfo.get(i);
				
				if(mUsbHidInfo.getProductId() == info.getProductId() && mUsbHidInfo.getVendorId() == info.getVendorId())
				{
					return  ;
				}
			}
			
			synchronized(BelroNorHidInfo)
			{
				BelroNorHidInfo.add(info);
			}
		}
	}
	
	public void removeUsbHidInfo(UsbHidInfo info)
	{
		synchronized(BelroNorHidInfo)
		{
			try{
				// Only the first match is removed, and break stops the loop before the shifted
				// indices are read; a null info throws inside the try and leaves the list
				// unchanged.
				for(int i = 0;i < BelroNorHidInfo.size();i++)
				{
					UsbHidInfo mUsbHidInfo = BelroNorHidInfo.get(i);
					
					if(mUsbHidInfo.getProductId() == info.getProductId() && mUsbHidInfo.getVendorId() == info.getVendorId())
					{
						BelroNorHidInfo.remove(i);
						break;
					}
				}
			}
			catch(NullPointerException e)
			{
				
			}
		}
	}

	 public boolean openUsbDevice(UsbDevice usbdevice){
		 boolean usbstatus = false;
		
		 // Hidraw path: if the read thread can see a hidraw node, the given device is not used at
		 // all and the method returns true.
		 if(mUsbReadThread != null && mUsbReadThread.scanHidraw() == true){
			 LogUtils.v(TAG,"hidraw has been opened " + mUsbReadThread.isRunning());
			 if(!mUsbReadThread.isRunning()){
				 // startUsbService builds only threads that are still null, so here it can only
				 // create the write thread.
				 startUsbService(mBelroNorCallBack);
			 }
			 mUsbReadThread.setModel(UsbReadThread.HIDRAW_MODEL);//hidraw 模式
			 usbstatus = true;
		 }else{
			if(usbdevice != null){
				 UsbHidInfo info = new UsbHidInfo(usbdevice.getProductId(),usbdevice.getVendorId());
				 if(isHasPermission(usbdevice)==true){
					 // Rescans the device list by the derived ids rather than using usbdevice
					 // directly.
					 usbstatus = openUsbDevice(info);
				 }else{
					 // Returns false for now; the answer arrives as ACTION_USB_PERMISSION in
					 // recvBorad, which calls this method again.
					 mUsbManager.requestPermission(usbdevice, mPermissionIntent);
					 LogUtils.i(TAG,"openDevice no  Permission");
				 }
			 }
		 }
		 
		 return usbstatus;
	 }

	public boolean isHasPermission(UsbDevice usbdevice)
	{
		// Unlike hasPermission below, this has no null check or logging.
		return mUsbManager.hasPermission(usbdevice);
	}

	 //判断前判断usbdevice是否有效
	
	public boolean hasPermission(UsbDevice mUsbDevice)
	{
		if(mUsbDevice != null){
			 if(mUsbManager.hasPermission(mUsbDevice)==false){
				 LogUtils.i(TAG,"openDevice no  Permission");
				 return false;
			 }
			 
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * true only means a request was sent, not that permission was granted.
	 */
	public boolean requestPermission(UsbDevice mUsbDevice)
	{
		if(mUsbDevice == null){
			return false;
		}else{
			mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
		}
		
		return true;
	}
	
    // android 广播接收模组
    private BroadcastReceiver recvBorad = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only whitelisted devices are handled: attach opens the device then reports, detach
            // closes only if it matches the open device, and permission notifies the callback
            // before opening.
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            
            LogUtils.v("action ="+ action);
            if (usbDevice == null || action == null) {
            	LogUtils.v(TAG,"onReceive usbDevice == null ");
                return;
            }
            String dev_name = usbDevice.getDeviceName();
            
            LogUtils.i(TAG,"pid ="+usbDevice.getProductId()+" vid = "+usbDevice.getVendorId());
            
            if(iskwUsbDevice(usbDevice) == true)
            {
            	if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    LogUtils.i(TAG,"USB device is Attached: " + dev_name);
                    // getInstance returns this same singleton, so this equals calling
                    // openUsbDevice on the current object.
                    BelroNorSeriallib.getInstance(context).openUsbDevice(usbDevice);
                    if (mBelroNorCallBack != null) {
                    	mBelroNorCallBack.onBelroNorDeviceStatus(usbDevice,BelroNorDevice.USB_DEVICE_ATTACHED);
                    }
                }  else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                	
                	if(mBelroNorDevice != null && mBelroNorDevice.getUsbHidInfo() != null )
                	{
                		// Matching is by product and vendor id only, so unplugging any device with
                		// the same pair closes the current connection.
                		if(mBelroNorDevice.getUsbHidInfo().getProductId() == usbDevice.getProductId() && mBelroNorDevice.getUsbHidInfo().getVendorId() == 
                				usbDevice.getVendorId())
                        {
                			LogUtils.i(TAG,"USB device is Detached: " + dev_name);
                			BelroNorSeriallib.getInstance(context).closeUsbDevice();
                			if (mBelroNorCallBack != null) {
		                    	mBelroNorCallBack.onBelroNorDeviceStatus(usbDevice,BelroNorDevice.USB_DEVICE_DETACHED);
		                    }
		                    // The detached status is stored after the callback has run.
		                    mBelroNorDevice.setUsbDeviceStatus(BelroNorDevice.USB_DEVICE_DETACHED);//更新最新状态
                        }
                	}
                	else{
                		LogUtils.v("# ACTION_USB_DEVICE_DETACHED usbhidinfo is null");
                	}
                	
                }else if(ACTION_USB_PERMISSION.equals(action)){
                	LogUtils.i(TAG,"USB device has permission " + dev_name);
                	if (mBelroNorCallBack != null) {
                		mBelroNorCallBack.onUsbHasPermission(usbDevice);
                    }
                	// openUsbDevice checks permission itself, so this only proceeds past the
                	// request step when hasPermission is true.
                	BelroNorSeriallib.getInstance(context).openUsbDevice(usbDevice);
                }
            }
            else
            {
            	LogUtils.i(TAG,"is not acme usb device");
            }
        }
    };
	
    //通过VID PID打开对应设备
    public boolean openUsbDevice(UsbHidInfo info) 
	{
	    UsbDevice usbdevice = scanBelroNorDevice(info);
	
	    if(usbdevice == null)
	    {
	    		LogUtils.i(TAG,"openDevice failed , UsbDevice has not be Inserted ");
	    		return false;
	    }
	    else
	    {
	    		LogUtils.i(TAG,"openDevice Device PID:" + usbdevice.getProductId() + " Device VID:" + usbdevice.getVendorId() + "Device TYPE:"+usbdevice.getDeviceClass());
	    		LogUtils.i(TAG,"getInterfaceCount size:" + usbdevice.getInterfaceCount());
	    		
	    		// Stored before endpoints and connection, so the detach handler can match this
	    		// device even if opening fails below.
	    		mBelroNorDevice.setUsbHidInfo(info);
	    		
	    		// Only interrupt endpoints whose max packet size equals info's are taken; later
	    		// matches overwrite earlier ones, so the last match wins. With the 32/32 table
	    		// entries, a 64-byte interrupt IN endpoint is skipped and none is set.
	    		for(int i = 0;i <usbdevice.getInterfaceCount();i++)
			{
	    			UsbInterface mInterface = usbdevice.getInterface(i);
	    			
	    			for(int j = 0;j < mInterface.getEndpointCount();j++)
	    			{
	    				UsbEndpoint mUsbEndpoint = mInterface.getEndpoint(j);

	    				if(mUsbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
	    				{
							if(mUsbEndpoint.getMaxPacketSize() == info.getOutMaxPacketSize() && mUsbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
							{
								LogUtils.i(TAG,"outUsbEndpoint Find ");
								mBelroNorDevice.setOutUsbEndpoint(mUsbEndpoint);
							}
	    				}
	    				
	    				if(mUsbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
	    				{
	    					if(mUsbEndpoint.getMaxPacketSize() == info.getInMaxPacketSize() && mUsbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
	    					{
	    						LogUtils.i(TAG,"inUsbEndpoint Find ");
	    						mBelroNorDevice.setInUsbEndpoint(mUsbEndpoint);
	    						// The interface stored is the one owning the chosen IN endpoint.
	    						mBelroNorDevice.setUsbInterface(mInterface);
	    					}
	    				}
	    			}
	    		}
	    	
	    		// openDevice returns null when the device cannot be opened, for example without
	    		// permission or after removal.
	    		UsbDeviceConnection usbdeviceconn = mUsbManager.openDevice(usbdevice);
	    		
	    		if(usbdeviceconn == null)
	    		{
	    			LogUtils.i(TAG,"openDevice UsbDeviceConnection == null");
	    			return false;
	    		}
	    		
	    		LogUtils.i(TAG,"openUsbDevice Success!");
	    		mBelroNorDevice.setUsbDeviceConnection(usbdeviceconn);
	    		mBelroNorDevice.setUsbDevice(usbdevice);
	    		mBelroNorDevice.setUsbDeviceStatus(BelroNorDevice.USB_DEVICE_ATTACHED);
	    		
	    		// Threads start only when claimInterface succeeds; otherwise false is returned
	    		// while the connection stays stored in mBelroNorDevice.
	    		if(mBelroNorDevice.claimInterface(true) == true)
	    		{
	    			// Threads are built once and reused: the write thread gets the device again,
	    			// while the read thread is re-initialised with device and callback and put
	    			// back into OTG mode.
	    			if(mUsbWriteThread == null)
	    			{
	    				mUsbWriteThread = new UsbWriteThread(mBelroNorDevice,mBelroNorCallBack);
	    				mUsbWriteThread.start();
	    			}
	    			else
	    			{
	    				mUsbWriteThread.setBelroNorDevice(mBelroNorDevice);
	    				if(!mUsbWriteThread.isRunning())
	    					mUsbWriteThread.start();
	    			}
	    			
	    			if(mUsbReadThread == null)
	    			{
	    				mUsbReadThread = new UsbReadThread(mBelroNorDevice,mBelroNorCallBack);
	    				mUsbReadThread.setModel(UsbReadThread.OTG_MODEL);//lusb 模式
	    				mUsbReadThread.start();
	    			}
	    			else
	    			{
	    				mUsbReadThread.init(mBelroNorDevice,mBelroNorCallBack);
	    				mUsbReadThread.setModel(UsbReadThread.OTG_MODEL);//lusb 模式
	    				if(!mUsbReadThread.isRunning())
	    					mUsbReadThread.start();
	    			}
	    			
	    			return true;
	    		}
	    }
	    return false;
	}
    
	//启动读写线程
	public void startUsbService(BelroNorCallBack callBack){
		// Unlike the open path, no read mode is set here. A null callback returns before building
		// anything still missing, so with an existing read thread the write thread is then not
		// created.
		if(mUsbReadThread == null)
		{
			if(callBack == null)
			{
				LogUtils.v("BelroNorCallBack is null on call startUsbService");
				return;
			}
			mUsbReadThread = new UsbReadThread(mBelroNorDevice,callBack);
			mUsbReadThread.start();
		}
		if(mUsbWriteThread == null)
		{
			if(callBack == null)
			{
				LogUtils.v("BelroNorCallBack is null on call startUsbService");
				return;
			}
			mUsbWriteThread = new UsbWriteThread(mBelroNorDevice,callBack);
			mUsbWriteThread.start();
		}
	}
	//通知UsbWriteThread已收到回复信息
	public synchronized void onUsbWriteRespone(int errNum)
	{
		// Forwards the device's reply code to the write thread; does nothing when none exists.
		if(mUsbWriteThread != null)
		{
			mUsbWriteThread.onUsbWriteRespone(errNum);
		}
	}

	/**
	 * Returns 1 once the message is queued, which does not mean it was sent, and -1 when there is
	 * no write thread or the message is null.
	 */
	public synchronized int onUsbWrite(UsbWriteMsg mUsbWriteMsg)
	{
		if(mUsbWriteThread != null)
		{
			if(mUsbWriteMsg != null)
			{
				mUsbWriteThread.pushUsbWriteQueue(mUsbWriteMsg);
				return 1;
			}
		}
		else
		{
			if(mBelroNorDevice != null)
			{
				LogUtils.v("# onUsbWrite UsbDeviceStatus ="+mBelroNorDevice.getUsbDeviceStatus());
			}
		}

		LogUtils.v("# Usb Write failed");
		return -1;
	}
	 
	public void closeUsbDevice(){
		// Closes the connection and pauses reading but keeps both thread objects, so the next open
		// reuses them.
		if(mBelroNorDevice != null)
		{
			mBelroNorDevice.closeConnection();
		}
		
		if(mUsbReadThread != null)
		{
			mUsbReadThread.pause();
		}
	}
	
	public void destory(){
		// Exits and nulls both threads so the next open builds new ones; the singleton and its
		// receiver stay registered.
		if(mBelroNorDevice != null)
		{
			mBelroNorDevice.closeConnection();
		}
		
		if(mUsbReadThread != null)
		{
			mUsbReadThread.exit();
			mUsbReadThread = null;
		}
		
		if(mUsbWriteThread != null)
		{
			mUsbWriteThread.exit();
			mUsbWriteThread = null;
		}
	}
	
	//设置写线程的等待时间
	public void setUsbTimerWaitTime(long time)
	{
		// The time is not kept here, so a call made before the write thread exists has no effect.
		if(mUsbWriteThread != null)
		{
			mUsbWriteThread.setWaitTime(time);
		}
	}

}
