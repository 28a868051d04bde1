/*
 * Buffers a byte stream into fixed 60-byte frames. pushTrace fills the current frame under the
 * object lock and moves each full frame to a queue that PopTrace drains. clear resets the partial
 * frame, first queuing it when status is 1.
 */
package com.obvabex.ledata;

import com.alviza.utils.SyncLinkQueue;

public class KwAudioTrace {
	final static int SIZE_WIDTH = 60;
	int Cur_Position = 0;
	byte[] DataTrace = new byte[SIZE_WIDTH];
	SyncLinkQueue<byte[]> FullSizebuf = new SyncLinkQueue<byte[]>();
	
	int SpaceSize = SIZE_WIDTH;
	
	public void pushTrace(byte[] data)
	{
		int num_count = data.length;
		int last = 0;
	
		synchronized( this ){
			
			// Example with 50 bytes free and 130 bytes pushed: 50 bytes fill the current frame, 60
			// fill a fresh one, and the last 20 start a third, which leaves SpaceSize at 40.
			while (num_count >= SpaceSize && num_count > 0) {
				System.arraycopy(data, last, DataTrace, Cur_Position, SpaceSize);
				last += SpaceSize;
				num_count -= SpaceSize;
				addFullsizebuf();
			}
			if (num_count > 0 && num_count < SpaceSize) {
				System.arraycopy(data, last, DataTrace, Cur_Position, num_count);
				SpaceSize -= num_count;
				Cur_Position += num_count;
			}
			
			if( SpaceSize == 0 )
				addFullsizebuf();
			
		}
	}
	
	private void addFullsizebuf(){
		
		FullSizebuf.addelement(DataTrace);
		
		synchronized( FullSizebuf ){
			Cur_Position = 0;
			SpaceSize = SIZE_WIDTH;
			DataTrace = new byte[SIZE_WIDTH];
		}
	}
	
	public byte[] PopTrace(){
		return FullSizebuf.poll();
	}

	public void clear(int status) {
		synchronized( this ){
			synchronized( FullSizebuf ){
				if (status == 1) {
					FullSizebuf.addelement(DataTrace);
				}
			}
			Cur_Position = 0;
			SpaceSize = SIZE_WIDTH;
			DataTrace = new byte[SIZE_WIDTH];
		}
	}
}
