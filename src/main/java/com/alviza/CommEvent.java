/*
 * Holds a byte payload, its event type, success and failure counters, and a send status that
 * starts stopped.
 */
package com.alviza;

public class CommEvent {
	
	public static final int STOP_SEND = 0;
	public static final int START_SEND = 1;

	public byte[] Comm = null;
	public int Event_type = 0;
	public int FailedTimes  = 0;
	public int SuccTimes = 0;
	public int sendStatus = STOP_SEND;


	public CommEvent(byte[] comm,int event_type) {
		super();
		Comm = comm;
		Event_type = event_type;

	}
	/**
	 * Replaces only the payload; the type, counters and status keep their values.
	 */
	public void updataData(byte[] comm)
	{
		Comm = comm;
	}


}
