/*
 * Routes audio packets between apps and devices. It keeps a list of per-app Client buffers, keyed
 * by pid and uid, plus one extra Client built with -1,-1 that holds data going to the remote side.
 * SendDatatoClients writes a packet into every registered client and then wakes readers blocked on
 * Rlock. SendDataToRemote writes into the remote buffer and wakes readers on Slock. The blocking
 * readers make a non-blocking read, wait at most once on the matching lock, then read once more,
 * so they can still return null. Every lookup by pid and uid goes through GetTheClientBuffer.
 */
package com.alviza.client;

import java.util.ArrayList;
import java.util.List;

public class AudioDataManager {

		
	int cur_position = 0;
	
	private final Object Slock = new Object();
	private final Object Rlock = new Object();
	private List<Client> Cbuflist;
	/**
	 * Single Client holding outbound data; GetPcmDataToRemote always reads it with device id -1.
	 */
	private Client Rbuflist;
	public AudioDataManager()
	{
		Cbuflist = new ArrayList<Client>();
		Rbuflist = new Client(-1,-1);
	}
	// 返回值大于等于0表示成功，否则出错
	public int SendDatatoClients(byte[] vbyte,int device_id)
	{
		Client Cbuf ;
		int i;
		
		// With no clients it returns at once and Rlock is not notified.
		if(Cbuflist.size() == 0)
			return 0;

		for(i = 0 ; i < Cbuflist.size();i++)
		{	Cbuf = Cbuflist.get(i);				
			Cbuf.writeData(vbyte,device_id);
		}
		
		// The notify comes only after every client has been written, so a woken reader can find
		// its packet; the result is the client count, not a byte count.
		synchronized(Rlock)
		{
			Rlock.notifyAll();
		}
		
		return Cbuflist.size();
			
	}

	public int SendDataToRemote(byte[] Data,int device_id)
	{		
			Rbuflist.writeData(Data,device_id);
			// Data is written before taking Slock, so a reader that rechecks under the lock either
			// sees it or is already waiting when notifyAll runs.
			synchronized(Slock)
			{
				Slock.notifyAll();
			}
			return Data.length;		
	}

	public byte[] GetPcmDataToRemote()
	{
		byte[] tmp = Rbuflist.readData(-1);
		if (tmp == null)
		{
			// The second read inside the lock closes the gap between the first read and the wait,
			// so a notify sent in that gap is not missed. The wait has no timeout, and an
			// interrupt is only logged.
			synchronized(Slock)
			{
				try {
					tmp = Rbuflist.readData(-1);
					if (tmp == null)
						Slock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// One retry after waking; if another reader took the packet first, null is returned.
			if (tmp == null)
				tmp = Rbuflist.readData(-1);
		}
		return tmp;
			
		

	}

	public byte[] GetOtherDataToRemote()
	{
		return null;
	}

	public void RmoveClient(int pid,int uid)
	{
		Client Cbuf ;
		int i;
		
		if(Cbuflist.size() == 0)
			return;

		// Only the first matching client is removed, then the loop stops.
		for(i = 0 ; i < Cbuflist.size();i++)
		{	Cbuf = Cbuflist.get(i);
			if(Cbuf.IsThisClientBuf(pid,uid))
			{
				Cbuflist.remove(i);
				return;
			}
		}
	}

	
	/**
	 * Linear search over the list; returns null when the pair was never registered or has been
	 * removed.
	 */
	public Client GetTheClientBuffer(int pid,int uid)
	{
		Client Cbuf ;
		int i;
		
		
		for(i = 0 ; i < Cbuflist.size();i++)
		{	Cbuf = Cbuflist.get(i);
			
			if(Cbuf.IsThisClientBuf(pid,uid))
				return Cbuf;
		}
		
		return null;
		
	}

	public byte[] readClientBufData(int pid,int uid,int device_id)
	{
		Client Cbuf = GetTheClientBuffer(pid,uid);
		if(Cbuf != null)
			return Cbuf.readData(device_id);
		
		else{
			return null;
		}
		
	}

	/**
	 * Same wait-and-retry pattern as GetPcmDataToRemote, but on Rlock, which SendDatatoClients
	 * notifies.
	 */
	public byte[] readClientbufDataW(int pid,int uid,int device_id)
	{
		Client Cbuf = GetTheClientBuffer(pid,uid);
		if(Cbuf != null)
		{
			byte []tmp =  Cbuf.readData(device_id);
			if (tmp == null)
			{
				synchronized(Rlock)
				{
					try {
						tmp =  Cbuf.readData(device_id);
						if (tmp == null)
							Rlock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (tmp == null)
					tmp =  Cbuf.readData(device_id);
			}
			return tmp;
		}
		else{
			return null;
		}
	}

	/**
	 * Returns false without change when the pid and uid pair is already registered.
	 */
	public boolean registerClientBuf(int pid,int uid)
	{   
		if(GetTheClientBuffer(pid,uid) == null)
		{
			Cbuflist.add(new Client(pid,uid));			
			return true;
		}
		return false;
	}

	
	public Client pushAudioTrace(byte[] bytes,int pid,int uid)
	{
		Client Cbuf = GetTheClientBuffer(pid,uid);
		if(Cbuf != null)
		{
			Cbuf.PushAudioTrace(bytes);
			return Cbuf;
		}
		else
			return null;
	}
	
	public boolean setAudioEncode(int intype,int outtytpe,int pid,int uid)
	{
		Client Cbuf = GetTheClientBuffer(pid,uid);
		if(Cbuf != null)
		{
			Cbuf.setAudioCoding(intype,outtytpe);
			return true;
		}
		else
			return false;
	}
	
	public void flushData(int pid ,int uid,int TraceId)
	{
		Client Cbuf = GetTheClientBuffer(pid,uid);
		if(Cbuf != null)
		{
			Cbuf.flushData(TraceId);
		}
	}
	
	/**
	 * Empties each client's devices and trace but keeps every client registered.
	 */
	public void clearallBuf()
	{
		Client Cbuf;
		int i;
		for(i = 0 ; i < Cbuflist.size();i++)
		{
			Cbuf = Cbuflist.get(i);
			Cbuf.clear();
		}
		
	}

}
