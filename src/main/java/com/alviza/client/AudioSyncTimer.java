/*
 * Paces audio packets into timed batches. writePipe hands data to Hopper's push, and onHopper
 * copies each packet into a bounded queue. Because this object is scheduled on a Timer every
 * SYNC_PERIOD, run releases queued packets in batches of at most SYNC_PERIOD_PACK_NUM by raising
 * readable15ms, which is the number readPipe may poll. It then calls the subclass hook
 * notifyReadable. startstatus tells whether pacing is active; while it is false, run blocks the
 * timer thread on Synclock until startSyncTimer notifies it.
 */
package com.alviza.client;

import android.os.SystemClock;

import com.alviza.utils.Hopper;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;
import com.alviza.utils.SyncLinkQueue;

import java.util.Timer;

public abstract class AudioSyncTimer extends Hopper {

	public static final int MAX_BUF_LEN = 10000;

	private SyncLinkQueue<byte[]> mAudioQueue = null;
	private Timer mTimer = null;
	private final Object Synclock = new Object();
	/**
	 * Packets of the current burst not yet released to readers.
	 */
	private int readable_times = 0;
	/**
	 * Packets released and still readable through readPipe.
	 */
	private int readable15ms = 0;
	private boolean startstatus = false;

	private long pre_time = 0;

	public AudioSyncTimer()
	{
		mTimer = new Timer();
		mTimer.schedule(this, 0, KwBLEUtils.SYNC_PERIOD);
		mAudioQueue = new SyncLinkQueue<byte[]>();
	}

	public byte[] readPipe()
	{
		synchronized(Synclock)
		{
			// Returns null when nothing has been released. If packets are queued but pacing is
			// stopped, it restarts pacing so a later call can succeed.
			if(readable15ms > 0)
			{
				byte[] pdata = mAudioQueue.poll();
				readable15ms--;
				return  pdata;
			}
			else if(mAudioQueue.size()>0 && startstatus == false)
			{
				startSyncTimer();
			}
		}
		return null;

	}
	
	public boolean isReadSyncable()
	{
		if(readable15ms > 0)
			return true;
		else 
			return false;
	}

	void writePipe(byte[] data)
	{
		push( data, data.length);	
	}

	@Override
	public void onHopper(byte[] data,int length)
	{
		// Copies only the first length bytes, so the queued packet does not share data's array.
		byte[] pdata = new byte[length];
		System.arraycopy(data,0,pdata,0,length);	

		if(startstatus == false)
			startSyncTimer();
		
		synchronized(Synclock)
		{
			// The oldest packet is dropped before the new one is added, so the queue holds at most
			// MAX_BUF_LEN + 1 packets.
			if(mAudioQueue.size() > MAX_BUF_LEN)
			{
				LogUtils.e("writeAudioData overflow");
				mAudioQueue.poll();
				mAudioQueue.addelement(pdata);
			}
			else
			{
				mAudioQueue.addelement(pdata);
			}
		}
	}

	public void startSyncTimer()
	{  
		synchronized(Synclock)
		{
			if(startstatus == false){
				startstatus = true;
				// Baseline for the 10 ms check in run; a fresh start therefore first takes the
				// early-burst branch.
				pre_time = SystemClock.uptimeMillis();
				Synclock.notify();
				LogUtils.i("startSyncTimer ");
			}
		}
	}

	public void stopSyncTimer()
	{
		synchronized(Synclock)
		{
			startstatus = false;
		}
	}

	public void clearQueue()
	{
		reset();
		synchronized(Synclock)
		{
			mAudioQueue.clear();
		}
	}

	abstract void notifyReadable();

	@Override
	public void run() 
	{
		// Continues a burst one batch per tick; with readable_times 7 and a pack number of 3,
		// successive ticks release 3, 3 and 1.
		if(readable_times > 0)
		{			
			int tmp;
			if(readable_times <= KwBLEUtils.SYNC_PERIOD_PACK_NUM)
				tmp = readable_times;
			else
				tmp	= KwBLEUtils.SYNC_PERIOD_PACK_NUM ;

			synchronized(Synclock)
			{
				readable15ms +=  tmp;
				readable_times -= tmp;
			}

			notifyReadable();

			pre_time =	SystemClock.uptimeMillis();
		}else
		{
			synchronized(Synclock)
			{  
				// Blocks this timer thread, so later ticks are delayed until startSyncTimer
				// notifies.
				if(startstatus == false){
					try {
						LogUtils.i("Timer Synclock.wait();");
						Synclock.wait();


					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

			long cur_time = SystemClock.uptimeMillis();
			// At least 10 ms since the last release: it finishes the current burst, or takes the
			// whole queue size as a new burst, or stops pacing if nothing is queued.
			if(cur_time - pre_time >= 10)
			{
				if(mAudioQueue.size() > 0 || readable_times > 0){
					int tmp;
					if(readable_times > 0)
					{
						if(readable_times <= KwBLEUtils.SYNC_PERIOD_PACK_NUM)
							tmp = readable_times;
						else
							tmp	= KwBLEUtils.SYNC_PERIOD_PACK_NUM ;
						synchronized(Synclock)
						{
							readable15ms += tmp;
							readable_times -= tmp;
						}
						notifyReadable();
					}else if(mAudioQueue.size()>0 && readable_times <= 0){
						readable_times = mAudioQueue.size();
						if(readable_times <= KwBLEUtils.SYNC_PERIOD_PACK_NUM)
							tmp = readable_times;
						else
							tmp	= KwBLEUtils.SYNC_PERIOD_PACK_NUM ;											
						synchronized(Synclock)
						{
							readable15ms += tmp;
							readable_times -= tmp;
						}
						notifyReadable();
					}
				}
				else{
					stopSyncTimer();
				}												
			}else
			{
				// Within 10 ms, a burst starts early only once SYNC_WAIT_PACK_NUM packets are
				// queued; its first batch is released at once and the rest follows on later ticks.
				if(mAudioQueue.size() >= KwBLEUtils.SYNC_WAIT_PACK_NUM)
				{
					synchronized(Synclock)
					{
						readable_times = KwBLEUtils.SYNC_WAIT_PACK_NUM;

						readable15ms += KwBLEUtils.SYNC_PERIOD_PACK_NUM;
						readable_times -= KwBLEUtils.SYNC_PERIOD_PACK_NUM;
					}
					notifyReadable();
				}
			}				
		}
	}

}
