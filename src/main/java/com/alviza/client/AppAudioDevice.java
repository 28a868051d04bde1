/*
 * Drops written audio while voice is off and lets readers block until the inherited sync timer
 * reports readable data. exitRead turns voice off, wakes blocked readers, stops the timer and
 * clears the queue.
 */
package com.alviza.client;

import com.alviza.IEventListener;

public class AppAudioDevice extends AudioSyncTimer{
	
	public static final int DELAY_PACKAGE_NUM = (45+8);
	public  IEventListener mIEventListener = null;
	public  String address = null;
	public  int mdevice_id = -1;
	private final Object mlock = new Object();
	boolean isEnableVoice = false;
	boolean isWaited = false;
	public int  Audio_patch = 2;

	
	public void writeAudioData(byte[] Data)
	{			
		// While voice is disabled, data is discarded rather than buffered.
		if(isEnableVoice)
		{
			writePipe(Data);	
		}
	}
	
	public byte[] readAudioData()
	{
		return readPipe();
	}
	
	public byte[] readAudioDataW()
	{
		synchronized(mlock)
		{
			// Re-checked after each wake, so exitRead releases a waiting reader even when nothing
			// is readable.
			while(!isReadSyncable() && isEnableVoice)
			{
				try 
				{
					isWaited = true;
					mlock.wait();
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				isWaited = false;
			}		
			byte[] mAudioData = readPipe();			
			return mAudioData;
		}
	}
	
	public void exitRead()
	{		
		synchronized(mlock)
		{	
			isEnableVoice = false;
			mlock.notifyAll();
		}
		
		stopSyncTimer();
		clearQueue();
	}
	
	public void enableVoice()
	{
		synchronized(mlock)
		{
			isEnableVoice = true;
		}
		
		
	}
	
	@Override
	void notifyReadable() {
		
		synchronized(mlock)
		{
			// Skips notifying when no reader is currently inside the wait loop.
			if(isWaited)
				mlock.notifyAll();		
		}		
	}
}
