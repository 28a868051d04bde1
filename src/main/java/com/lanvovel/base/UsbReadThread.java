/*
 * Reads input from a USB device on its own thread. It first tries the hidraw path through the
 * callback, and falls back to reading over OTG from the device object. start() sets the shared
 * Active flag under mObject and runs run() on a new Thread; exit() clears the flag so the loops
 * end. Each outer pass resets the mode, stays in hidraw while scanHidraw succeeds, and otherwise
 * waits one second while no device or HID info is available. It then reads packets into one buffer
 * and hands each to the callback. Another thread can end the current inner loop through setModel.
 */
package com.lanvovel.base;

import com.alviza.utils.LogUtils;

public class UsbReadThread implements Runnable {

    public static final int HIDRAW_MODEL = 1;
    public static final int OTG_MODEL = 2;
    public static final int DEFAULT_MODE = 0;

    private BelroNorDevice mBelroNorDevice = null;
    /**
     * Written under mObject by start, exit and isRunning; run() reads it directly and clears it
     * once the outer loop ends.
     */
    private boolean Active = false;

    /**
     * Set by pause() and cleared by init(). It only adds a one-second sleep in the OTG loop after
     * a read returns nothing.
     */
    private boolean isPause = false;

    BelroNorCallBack mBelroNorCallBack = null;
    private int model = DEFAULT_MODE; //1 hidraw 2otg

    public final Object mObject = new Object();

    public UsbReadThread(BelroNorDevice belroNorDevice, BelroNorCallBack callBack) {
        mBelroNorDevice = belroNorDevice;
        mBelroNorCallBack = callBack;
    }

    public int getWorkModel() {
        synchronized (mObject) {
            return model;
        }
    }

    public void setModel(int model) {
        synchronized (mObject) {
            this.model = model;
        }
    }


    public boolean isRunning(){
        synchronized (mObject) {
            return Active;
        }
    }

    /**
     * The check and the set happen in one locked block, so a second start() while running logs and
     * returns without creating another thread.
     */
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
        LogUtils.i("UsbReadThread start");

        if (mBelroNorCallBack != null) {
            mBelroNorCallBack.onPreThread();
        }

        while (Active) {
            //scan hidraw status if hidraw scan ok read
            setModel(DEFAULT_MODE);
            if (scanHidraw()) {
                LogUtils.v("enter hidraw model");
                setModel(HIDRAW_MODEL);
                // readHidraw is evaluated before the mode and Active checks, so one more call
                // happens after exit() before the loop notices.
                while (mBelroNorCallBack.readHidraw() && (model == HIDRAW_MODEL) && Active) {
                }
                LogUtils.v("exit hidraw model");
                // Restarts the outer loop, which rescans hidraw before OTG is tried.
                continue;
            }

            //scan otg status
            if (mBelroNorDevice == null) {
                LogUtils.v("(mBelroNorDevice == null");
                try {
                    // With no device object the thread sleeps a second and rescans, so hidraw can
                    // still take over.
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException mE) {
                    mE.printStackTrace();
                    continue;
                }
            }

            if ((mBelroNorDevice.getUsbDeviceStatus() == BelroNorDevice.USB_DEVICE_DETACHED) || (mBelroNorDevice.getUsbHidInfo() == null)) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException mE) {
                    mE.printStackTrace();
                    continue;
                }
            }

            // Allocated once per OTG session and reused, so every callback gets the same array,
            // sized to the endpoint's max packet size.
            byte[] readBuf = new byte[mBelroNorDevice.getUsbHidInfo().getInMaxPacketSize()];
            setModel(OTG_MODEL);
            // This loop does not rescan hidraw or recheck device status; it ends only when Active
            // is cleared or another thread changes model.
            while (Active && model == OTG_MODEL) {
                if (mBelroNorDevice.read(readBuf) > 0) {
                    if (mBelroNorCallBack != null) {
                        mBelroNorCallBack.onBelroNorMessage(readBuf);
                    } else {
                        LogUtils.v("mBelroNorCallBack == null");
                    }
                } else {
                    //nothing read: back off while paused
                    if(isPause){
                        // When not paused, an empty read is retried immediately.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException mE) {
                            mE.printStackTrace();
                        }
                    }
                }
            }
            LogUtils.v("exit OTG MODEL");

        }
        Active = false;
        LogUtils.i("UsbReadThread exited");
    }

    /**
     * Replaces device and callback and unpauses without taking mObject; run() picks up the new
     * fields on its next check.
     */
    public void init(BelroNorDevice belroNorDevice, BelroNorCallBack callBack) {
        mBelroNorDevice = belroNorDevice;
        mBelroNorCallBack = callBack;
        isPause = false;
    }

    public void pause(){
        isPause = true;
    }
    public void exit() {
        synchronized (mObject) {
            Active = false;
        }
    }

    /**
     * Reports true when hidraw is already open, otherwise returns the result of trying to open it.
     */
    public synchronized boolean scanHidraw() {
        boolean status = mBelroNorCallBack.getHidrawStatus();
        if (status) {
            return true;
        } else {
            return mBelroNorCallBack.openHidraw();
        }
    }

}
