/*
 * Keeps two FIFO queues: typed commands, which stay at the head until a matching acknowledgement
 * removes them, and plain byte messages, which are removed as they are read.
 */
package com.obvabex.ledata;

import com.alviza.CommEvent;
import com.alviza.utils.LogUtils;
import com.alviza.utils.SyncLinkQueue;

public class KwGattWriteQueue {
    SyncLinkQueue<CommEvent> CommList = new SyncLinkQueue<CommEvent>();
    SyncLinkQueue<byte[]> OrdMegList = new SyncLinkQueue<byte[]>();

    public void addCommand(byte[] comm, int event_type){
        // A null command is dropped without an error.
        if (comm != null) {
            synchronized (CommList) {
                CommList.addelement(new CommEvent(comm, event_type));
            }
        }
    }

    /**
     * Does not remove the command, so the same head is returned until onCommandAck removes it.
     */
    public CommEvent getCommand(){
        return CommList.peek();
    }

    public int getCommandSize(){
        return CommList.size();
    }

    /**
     * Removes the head only when its Event_type equals event; any other acknowledgement leaves the
     * head in place.
     */
    public synchronized void onCommandAck(int event){
        LogUtils.i("event type ack:"+event);
        CommEvent cmm = CommList.peek();
        if(cmm!=null)
        {
            if(cmm.Event_type==event)
            {
                LogUtils.i("event type ack:"+event);
                CommList.poll();
            }else{
                LogUtils.i("cur_event_type" + cmm.Event_type + " ack_type" + event);
            }
        }else{
            LogUtils.i("CommList peek null:"+event);
        }
    }

    public void clear(){
        synchronized (OrdMegList) {
            OrdMegList.clear();
        }
        synchronized (CommList) {
            CommList.clear();
        }
    }

    public void addByteAData(byte[] msg)
    {
        synchronized (OrdMegList) {
            OrdMegList.addelement(msg);
        }
    }

    /**
     * Removes and returns the oldest byte message.
     */
    public byte[] getByteAData(){
        synchronized (OrdMegList) {
            return OrdMegList.poll();
        }
    }
    /**
     * Reports true while either queue still holds an entry.
     */
    public boolean isHaveMessage(){
        return OrdMegList.size() > 0 || CommList.size() > 0;
    }
}
