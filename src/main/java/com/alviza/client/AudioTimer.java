/*
 * Inactivity watchdog that runs on its own thread. resetTimer refreshes the timestamp and, when no
 * watcher is running, broadcasts the command action with key "194" and starts this Runnable. run
 * checks every 500 ms; once more than timeOut ms pass without a reset, it broadcasts key "195" and
 * ends. closeTimer and openTimer decide whether resetTimer does anything.
 */
package com.alviza.client;

import android.content.Context;
import android.content.Intent;

import com.alviza.utils.LogUtils;

public class AudioTimer implements Runnable{

	private Context mContext;
	
	boolean Active = false;
	/**
	 * Checked only every 500 ms, so the timeout broadcast arrives between about 100 and 600 ms
	 * after the last reset.
	 */
	long timeOut = 100; //100 ms
	long preTime = 0;
	
	boolean timerStart = false;
	Object mlock = new Object();
	
	boolean turnOff = false;

	public AudioTimer(Context context) {
		super();
		this.mContext = context;
		
	}

	@Override
	public void run() {

		Active = true;		
		updataCurrentTime();
		
		LogUtils.v("start AudioTimer");		
		while(Active)
		{
		   synchronized (mlock) 
		   {
				if(isTimeOut())
				{					
					Intent stopIntent = new Intent("com.trileggedfrog.voicestart.command");
					stopIntent.putExtra("key", "195");
					mContext.sendBroadcast(stopIntent);				
					timerStart = false;
					// Clearing timerStart here and after the loop lets the next resetTimer start a
					// fresh thread.
					break;
				}
		   }
		   
		   try {
   				Thread.sleep(500);
		   } catch (InterruptedException e) {
				e.printStackTrace();
		   }
		}
		
		Active = false;		
		timerStart = false;
		LogUtils.v("stop AudioTimer");
	}
	
	public void resetTimer()
	{
		if(turnOff== false)
		{
			updataCurrentTime();
			
		  synchronized (mlock) 
		  {
			// Both flags are tested under mlock, and timerStart is set before the thread sets
			// Active, so a second watcher is not started meanwhile.
			if(timerStart == false && Active == false)
			{
				timerStart = true;
				Intent stopIntent = new Intent("com.trileggedfrog.voicestart.command");
				stopIntent.putExtra("key", "194");
				mContext.sendBroadcast(stopIntent);	
				
				new Thread(this).start();
			}
		  }
		}
	}
	
	/**
	 * Ends the loop at its next check without sending the timeout broadcast.
	 */
	public void exit()
	{
		Active = false;
	}
	
	public boolean isTimeOut()
	{
		long timeSub = System.currentTimeMillis() - preTime;
		LogUtils.v("isTimeOut " + timeSub);
		if(timeSub > timeOut)
			return true;
		else
			return false;		
	}
	
	protected void updataCurrentTime()
	{
		synchronized (mlock) 
		{
			preTime = System.currentTimeMillis(); 
		}

	}
	

	/**
	 * A running watcher keeps going; only later resets are ignored, so it times out normally.
	 */
	public void closeTimer()
	{
		turnOff = true;
	}
	
	public void openTimer()
	{
		turnOff = false;
	}
	
	

}
