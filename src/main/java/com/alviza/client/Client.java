/*
 * Holds the state of one connected app, identified by pid and uid. This includes a map from device
 * id to AppAudioDevice audio queues, a KwAudioTrace, the coding types and a remote IEventListener.
 * Audio writes and reads are routed by device id; an unknown id gives 0 or null, or does nothing.
 * Event methods forward to the listener and return true only when the call went through. A
 * RemoteException drops the listener, so later events return false until setDeviceListener
 * installs a new one.
 */
package com.alviza.client;

import android.os.RemoteException;

import com.obvabex.ledata.KwAudioTrace;
import com.alviza.IEventListener;
import com.alviza.ILeEventListener;
import com.alviza.IMessage;
import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;
import com.alviza.Ledev.KwBLEDevice;
import com.alviza.utils.LogUtils;
import com.alviza.utils.SyncLinkQueue;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Client {
	
	
		public final int BUFLENGHTMIN =5;//最小缓存包
		public final int BUFLENGHTMAX = 1000;//最大缓存包
		public static final int ENCODE_TYPE_PCM   = 3;// PCM编码
		public static final int ENCODE_TYPE_ALAW  = 4;// G711编码
		
		int ClientPid =0;
		int ClientUid = 0;	 
		int bufLenght = BUFLENGHTMAX;
		public  int AudioinType = ENCODE_TYPE_PCM;  //编码类型
		public  int AudiooutType = ENCODE_TYPE_PCM; //解码类型
		SyncLinkQueue<byte[]> MixAudioQueue = null;	 
		
		private KwAudioTrace mAudioTrace = null;
		/**
		 * Notified only in clear, to wake anything waiting on it.
		 */
		private final Object rlock= new Object(); 
		ConcurrentHashMap<Integer,AppAudioDevice> mAppAudioDeviceMap =null;	
		private IEventListener  mDeviceListener = null;
		boolean isUpSensosData = false;
		public boolean enableFinger = false;
		
			
		
		public Client(int pid,int uid)
		{
			this.ClientPid = pid;
			this.ClientUid = uid;	
			MixAudioQueue = new SyncLinkQueue<byte[]>();
			mAppAudioDeviceMap = new ConcurrentHashMap<Integer,AppAudioDevice>();
			mAudioTrace = new KwAudioTrace();	
		}
		
		/**
		 * Returns 0 when no device is registered for device_id, otherwise the packet length.
		 */
		public int writeData(byte[] AudioData,int device_id)
		{
				AppAudioDevice mAudioDevice = mAppAudioDeviceMap.get(device_id);
				if(mAudioDevice == null)
				{
					LogUtils.i("mAudioDevice == null");
					return 0;
				}
				else
				{
					mAudioDevice.writeAudioData(AudioData);	
					
				}			
			
				return AudioData.length;			
		}
		
		/**
		 * Non-blocking; null both for an unknown device and when its queue has nothing to give.
		 */
		public byte[] readData(int device_id)
		{
			byte[] mAudioData = null;
			
			AppAudioDevice mAudioDevice = mAppAudioDeviceMap.get(device_id);
			if(mAudioDevice == null)
			{
				
			}
			else
			{
				mAudioData = mAudioDevice.readAudioData();
			}
			return mAudioData;	
		}

		// 如果数据为空，则会阻塞等待
		public byte[] readDataW(int device_id)
		{
			// An unknown device returns null at once rather than blocking.
			AppAudioDevice mdevice = mAppAudioDeviceMap.get(device_id);
			if(mdevice == null)
			{
				return null;
			}else
			{
				return mdevice.readAudioDataW();
			}				
		}
		
		public void setBufLength(int blen)
		{
			// Uses the MixAudioQueue monitor that clear also takes; zero or negative lengths fall
			// back to BUFLENGHTMIN.
			synchronized(MixAudioQueue){
				if(blen<=0)
				{
					bufLenght = BUFLENGHTMIN;
				}
				else{
					bufLenght = blen;
					}			
				
			}
		}
		
		public boolean IsThisClientBuf(int pid , int uid)
		{
			if(pid == ClientPid && uid == ClientUid)
				return true;
			else
				return false;
	
		}
		
		public void setAudioCoding(int inType , int outType)
		{
			AudioinType = inType;
			AudiooutType = outType;
		}
		
		
		/**
		 * status is the trace id passed in through AudioDataManager.flushData.
		 */
		public void flushData(int status)
		{
			mAudioTrace.clear(status);
		}
		
		public void PushAudioTrace(byte[] data)
		{
			mAudioTrace.pushTrace(data);
		}
		
		public void setAudioPatch(int patch,int device_id)
		{			
			AppAudioDevice mAudioDevice = mAppAudioDeviceMap.get(device_id);
			if(mAudioDevice != null)
			{
				mAudioDevice.Audio_patch = patch;			
		   }
		}
		
		/**
		 * Readers of each device are released with exitRead before the map is cleared, so none
		 * stays blocked on a device that is no longer reachable.
		 */
		public void  clear()
		{		
				//遍历map中的键	
				Set<Map.Entry<Integer, AppAudioDevice>> mSet = mAppAudioDeviceMap.entrySet();

				Iterator<Map.Entry<Integer, AppAudioDevice>> it = mSet.iterator();
				while (it.hasNext()) 
				{
					  Map.Entry<Integer, AppAudioDevice> entry = it.next();
					  AppAudioDevice mDevice = entry.getValue(); 
					  mDevice.exitRead();	
				}	
						
			 synchronized (mAppAudioDeviceMap)
			{				
				mAppAudioDeviceMap.clear();	
			}
			 
			synchronized (MixAudioQueue)
			{
				MixAudioQueue.clear();
			}

			synchronized(rlock){
			
				rlock.notifyAll();
			}
			
			mAudioTrace.clear(2);		
		}
		
		public byte[] popAudioTrace()
		{
			return mAudioTrace.PopTrace();
		}
		
		/**
		 * Converts the binder with Stub.asInterface; a null listener or null binder leaves the
		 * current listener in place.
		 */
		public void setDeviceListener(ILeEventListener mILeEventListener)
		{
			if(mILeEventListener != null && mILeEventListener.mIEventListener != null){
				this.mDeviceListener = IEventListener.Stub.asInterface(mILeEventListener.mIEventListener);
			}
		}
		
		/**
		 * Keeps the device in the map: it only wakes that device's readers and clears the trace.
		 */
		public void clear(KwBLEDevice device , int status)
		{
			AppAudioDevice mAudioDevice = mAppAudioDeviceMap.get(device.getDeviceId());
			if(mAudioDevice != null)
			{
				mAudioDevice.exitRead();
			}
			mAudioTrace.clear(2);
		}
		
		public void addDevice(KwBLEDevice device , int status)
		{
			LogUtils.i("notify app device is connected");
			AppAudioDevice mdevice = mAppAudioDeviceMap.get(device.getDeviceId());
			// A known device only gets its address updated, so its queued audio and patch value
			// survive a reconnect.
			if(mdevice == null)
			{
				mdevice = new AppAudioDevice();
			
				mdevice.address = device.getAddress();
				mdevice.mdevice_id = device.getDeviceId();
				
				synchronized (mAppAudioDeviceMap)
				{
					mAppAudioDeviceMap.put(mdevice.mdevice_id, mdevice);
				}
			}else{
				
				mdevice.address = device.getAddress();
			}			
		}
		
		public boolean onAppDeviceStatus(KwBLEDevice device , int status)
		{
			if( mDeviceListener != null)
			{
				try {
					mDeviceListener.onDeviceStatus(status,device.getDeviceId(),
							device.getAddress().getBytes(),device.getName().getBytes());
					return true;
				} catch (RemoteException e) {
					remoteException(1);	
					
				}
			}			
			return false;
		}
		
		public boolean onAppDeviceStatus(int device_id , int status,byte[] address,byte[] name)
		{
			if( mDeviceListener != null)
			{
				try {
					mDeviceListener.onDeviceStatus(status,device_id,address,name);
					return true;
				} catch (RemoteException e) {
					remoteException(1);	
				}
			}		
			return false;
		}
		
		public boolean OnKeyEvent(KwKeyEvent mKwKeyEvent)
		{
			if( mDeviceListener != null)
			{
				try{
				mDeviceListener.onKeyEvent(mKwKeyEvent);
				return true;
				}
				catch (RemoteException e) {
					remoteException(2);
					
				}
			}			
			return false;
		}
		
		public boolean onSensorsEvent(KwSensors mJniSensors)
		{
			if( mDeviceListener != null)
			{
				try {
					mDeviceListener.onSensorsEvent(mJniSensors);	
					return true;
				} catch (RemoteException e) {
					remoteException(3);		
				}
			}
			else{
				
				LogUtils.i(" mDeviceListener == null");
			}			
			return false;
		}
		
		public boolean onBattary(int battv,int device_id)
		{
			if( mDeviceListener != null)
			{
				try{
				mDeviceListener.onBattary(battv,device_id);
				return true;
				}
				catch (RemoteException e) {
					remoteException(4);
					
				}
			}			
			return false;
		}
		
		public boolean onRequestConnect(int ret_code)
		{
			if( mDeviceListener != null)
			{
				try{
					mDeviceListener.onRequestConnect(ret_code);
					return true;
				}
				catch (RemoteException e) {
					remoteException(5);		
					
				}
			}	
			return false;
		}
		
		public boolean onDeviceVersion(int device_id,byte[] version)
		{
			if( mDeviceListener != null)
			{
				try{
					mDeviceListener.onDeviceVersion(device_id,version);
					return true;
				}
				catch (RemoteException e) {
					remoteException(6);		
					
				}
			}	
			return false;
		}
		
		public boolean handleClientMessage(IMessage mMessage)
		{
			if( mDeviceListener != null)
			{
				try{
					mDeviceListener.handleMessage(mMessage);
					return true;
				}
				catch (RemoteException e) {
					remoteException(6);		
					
				}
			}	
			return false;
		}
		
		/**
		 * Dropping the listener makes every later event method return false without trying the
		 * binder again.
		 */
		private void remoteException(int arg)
		{
			mDeviceListener = null;			
			LogUtils.i("client RemoteException auto disconnectService " + arg);					
		}
		
		public void exitReadVoice(int device_id)
		{
			AppAudioDevice mdevice = mAppAudioDeviceMap.get(device_id);
			if(mdevice == null)
			{			
			}
			else
			{
				mdevice.exitRead();
			}			
		}
		
		public void enableVoice(int device_id)
		{
			AppAudioDevice mdevice = mAppAudioDeviceMap.get(device_id);
			if(mdevice == null)
			{
				
			}else
			{
				mdevice.enableVoice();
			}				
		}
		
		/**
		 * Only status 1 enables sensor upload; any other value disables it.
		 */
		public synchronized void onSensorsStatus(int status){

			if(status == 1){
				isUpSensosData = true;
			}else{
				isUpSensosData = false;
			}
			LogUtils.i(" isUpSensosData = status ==" + status);
		}
		
		public boolean isUpSensosData(){
			return isUpSensosData;
		}
		
		
			
}
