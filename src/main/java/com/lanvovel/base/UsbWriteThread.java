/*
 * Sends queued messages to a USB device from its own thread. pushUsbWriteQueue adds a message,
 * trims the queue and wakes the thread. run() peeks the head, drops messages with no bytes, writes
 * to an attached device and removes the message, and also removes the head when the callback
 * reports hidraw open. When the queue is empty it waits on mObject for up to waitTime, then asks
 * the callback to check sensors. exit() clears Active, wakes the waiter and empties the queue.
 */
package com.lanvovel.base;

import com.alviza.utils.LogUtils;
import com.alviza.utils.SyncArrayList;

public class UsbWriteThread implements Runnable {

    private BelroNorDevice mBelroNorDevice = null;
    private boolean Active = false;

    BelroNorCallBack mBelroNorCallBack = null;

    public final Object mObject = new Object();

    /**
     * Messages are peeked first and polled only once handled, so a message waiting for an attached
     * device stays at the head.
     */
    SyncArrayList<UsbWriteMsg> usbWriteQueue = new SyncArrayList<UsbWriteMsg>();

    /**
     * Idle wait in milliseconds when the queue is empty; setWaitTime changes it.
     */
    long waitTime = 1*1000;

    public UsbWriteThread(BelroNorDevice belroNorDevice, BelroNorCallBack callBack) {
        mBelroNorDevice = belroNorDevice;
        mBelroNorCallBack = callBack;
    }

    public void setBelroNorDevice(BelroNorDevice belroNorDevice){
        mBelroNorDevice = belroNorDevice;
        // Wakes a waiting loop so pending messages are retried with the new device right away.
        wakeThread();
    }

    public void onUsbWriteRespone(int type){

    }

    public void pushUsbWriteQueue(UsbWriteMsg mUsbWriteMsg){
        synchronized (mObject){
            int size = usbWriteQueue.size();
            // With 9 messages queued, the oldest is dropped and the new one brings the count back
            // to 9.
            if(size > 8){
                usbWriteQueue.poll();
            }
        }
        usbWriteQueue.addelement(mUsbWriteMsg);
        wakeThread();
    }


    public void start() {
        synchronized (mObject) {
            if (Active) {
                LogUtils.v("Usb write thread is start");
                return;
            }
            Active = true;
        }
        new Thread(this).start();
    }


    @Override
    public void run() {
        LogUtils.i("UsbWriteThread start");

        while (Active) {

            UsbWriteMsg mUsbWriteMsg = usbWriteQueue.peek();
            if(mUsbWriteMsg!= null) {
                // Messages with no bytes are discarded and the loop continues without waiting.
                if (mUsbWriteMsg.getMsgByte() == null) {
                    synchronized (mObject) {
                        usbWriteQueue.poll();
                    }
                    continue;
                }

                //write over otg and drop the message from the queue
                if (mBelroNorDevice != null) {
                    // Attached: write, remove, then pause 100 ms between writes. Otherwise wait a
                    // second and keep the message.
                    if (mBelroNorDevice.getUsbDeviceStatus() == BelroNorDevice.USB_DEVICE_ATTACHED) {

                        mBelroNorDevice.write(mUsbWriteMsg.getMsgByte());

                        synchronized (mObject) {
                            usbWriteQueue.poll();
                        }
                        delay(100);
                    } else {
                        delay(1000);
                    }
                }

                //if hidraw write success poll
                if (mBelroNorCallBack.getHidrawStatus()) {
                    // This check also runs after the OTG branch, so with a device attached and
                    // hidraw open, two entries leave the queue in one pass.
                    synchronized (mObject) {
                        usbWriteQueue.poll();
                    }
                }
            }

            synchronized (mObject) {
                // Waits only on an empty queue; wakeThread and exit end the wait early.
                if(usbWriteQueue.size()<=0) {
                    try {
                        mObject.wait(waitTime);
                    } catch (InterruptedException mE) {
                        mE.printStackTrace();
                    }
                }
            }

            // 检测sensors状态
            if(Active){
                // Runs every pass, so while idle it fires about once per waitTime.
                mBelroNorCallBack.checkSensorsStatus();
            }

        }

        Active = false;
        LogUtils.v("UsbWriteThread exit");
    }

    public void delay(long timeMillis){
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void wakeThread(){
        synchronized (mObject) {
            // notify wakes at most one waiter; run() is the only waiter here.
            mObject.notify();
        }
    }

    public void exit() {
        synchronized (mObject) {
            Active = false;
            mObject.notify();
        }
        // The queue is cleared after the lock is released; run() stops at its next Active check.
        usbWriteQueue.clear();
    }

    public boolean isRunning(){
        synchronized (mObject) {
            return  Active;
        }
    }
    public void setWaitTime(long time){
        waitTime = time;
    }
}
