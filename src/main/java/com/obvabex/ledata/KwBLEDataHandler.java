/*
 * Runs one worker thread that serves three sources for a BLE service: GATT writers with pending
 * data, a list of runnables executed head first, and a queue of received packets. Packets are
 * dispatched by size to native decoding and then to the service's clients. Producers enqueue and
 * notify a shared lock, and the worker blocks on that lock whenever nothing is pending. start
 * launches the thread, handlerKwBLEData calls start when the worker is not marked active, and
 * exited clears every queue and wakes the worker so the loop ends.
 */
package com.obvabex.ledata;

import android.app.ActivityManager;
import android.content.Context;

import com.alviza.BluetoothLeService;
import com.alviza.SdkJniImp;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;
import com.alviza.utils.SyncLinkQueue;

import java.util.ArrayList;
import java.util.List;

public class KwBLEDataHandler implements Runnable {
    private SyncLinkQueue<KwBLEData> mKwBLEDataQueue = null;
    private List<KwGattWriter> mKwGattWriterQueue = null;
    /**
     * Loop flag for the worker: set by start, and cleared by exited or when run ends.
     */
    private boolean Active = false;
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * True only while the worker is parked in mlock.wait, so waitedWake notifies only then.
     */
    private boolean isWaited = false;
    private List<KwBLERunnable> KwBLERunnableQueue = null;
    /**
     * Monitor the worker waits on; start also locks it so that two threads are not launched.
     */
    private final Object mlock = new Object();

    public KwBLEDataHandler(BluetoothLeService service) {
        mBluetoothLeService = service;
        mKwBLEDataQueue = new SyncLinkQueue<KwBLEData>();
        mKwGattWriterQueue = new ArrayList<KwGattWriter>();
        KwBLERunnableQueue = new ArrayList<KwBLERunnable>();
    }

    /**
     * Marks the runnable PENDING before queuing it, because dealRunables runs a head only in that
     * status, and then wakes the worker. A null argument still triggers the wake.
     */
    public void handleRunnable(KwBLERunnable mRunable) {
        synchronized (KwBLERunnableQueue) {
            if (mRunable != null) {
                mRunable.updataStatus(KwBLERunnable.PENDING_STATUS);
                KwBLERunnableQueue.add(mRunable);
                LogUtils.i("KwBLERunnableQueue.size:" + KwBLERunnableQueue.size());
            }
        }
        wake();
    }

    /**
     * Sets the matching entry back to INIT and drops it. The break matters because the list is
     * modified while it is being iterated.
     */
    public void removeRunnable(KwBLERunnable mRunable) {
        if (mRunable != null) {
            synchronized (KwBLERunnableQueue) {
                for (KwBLERunnable run : KwBLERunnableQueue) {
                    if (run.equals(mRunable)) {
                        mRunable.updataStatus(KwBLERunnable.INIT_STATUS);
                        KwBLERunnableQueue.remove(mRunable);
                        LogUtils.v("KwBLERunnableQueue.remove(mRunable)");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs at most one runnable per call, always the head. The run happens outside the list lock,
     * so producers are not blocked meanwhile. Afterwards the head is removed only if it is still
     * the same object and still FINISH, so an entry that took its place during the run is not
     * dropped. A head that is not PENDING is left in place and only logged.
     */
    public void dealRunables() {
        KwBLERunnable mRunable = null;
        synchronized (KwBLERunnableQueue) {
            if (KwBLERunnableQueue.size() > 0) {
                mRunable = KwBLERunnableQueue.get(0);
                LogUtils.i("dealRunables size:" + KwBLERunnableQueue.size());
            }
        }
        if (mRunable != null) {
            if (mRunable.getStatus() != KwBLERunnable.PENDING_STATUS) {
                LogUtils.v("runable can't be run ,run_status =" + mRunable.getStatus());
            } else {
                mRunable.run();
                mRunable.updataStatus(KwBLERunnable.FINISH_STATUS);
                synchronized (KwBLERunnableQueue) {
                    if (KwBLERunnableQueue.size() > 0) {
                        KwBLERunnable mHeadRunable = KwBLERunnableQueue.get(0);
                        if (mHeadRunable != null) {
                            if (mHeadRunable.equals(mRunable) && mHeadRunable.getStatus() == KwBLERunnable.FINISH_STATUS) {
                                KwBLERunnableQueue.remove(0);
                            } else {
                                LogUtils.v("the run has been remove ,run_status =" + mRunable.getStatus());
                            }
                        }
                    }
                }

            }
        }
    }

    public void addKwGattWriter(KwGattWriter kwgattwriter) {
        synchronized (mKwGattWriterQueue) {
            if (kwgattwriter != null) {
                mKwGattWriterQueue.add(kwgattwriter);
            }
        }
    }

    public void remove(KwGattWriter kwgattwriter) {
        synchronized (mKwGattWriterQueue) {
            if (kwgattwriter != null) {
                mKwGattWriterQueue.remove(kwgattwriter);
            }
        }
    }

    /**
     * Gives every writable writer one run per pass, under the list lock, and reports whether any
     * of them ran.
     */
    protected boolean runKwGattWriter() {
        synchronized (mKwGattWriterQueue) {
            boolean ret = false;
            for (KwGattWriter mKwGattWriter : mKwGattWriterQueue) {
                if (mKwGattWriter.isWriteable()) {
                    mKwGattWriter.run();
                    ret = true;
                }
            }
            return ret;
        }
    }

    @Override
    public void run() {
        LogUtils.v("KwBLEDataHandler run");
        KwBLEData mKwBLEData = null;
        byte[] tldata = null;
        byte[] sbcdata = null;
        // Each pass flushes the writers and runs the head runnable. It then handles at most one
        // packet, and only when waitedRunable reports that received data is queued.
        while (Active) {
            runKwGattWriter();
            dealRunables();
            if (!waitedRunable()) {
                mKwBLEData = mKwBLEDataQueue.poll();
                if (mKwBLEData != null && mKwBLEData.btdata != null) {
                    // The packet length picks the decoder. An MTU-size frame is SBC-decoded into
                    // 480 bytes and also fed to the native BT mic when connected. A 128-byte frame
                    // is decompressed into 496 bytes, and a default-size frame goes straight to
                    // the native handler. Any other length is only logged.
                    switch (mKwBLEData.btdata.length) {
                        case KwBLEUtils.MTU_CHARACTERISTIC_VALUE_SIZE:
                            sbcdata = new byte[480];
                            SdkJniImp._sbc_decode(mKwBLEData.btdata, sbcdata);
                            if (SdkJniImp._isConnectedBTMic()) {
                                SdkJniImp._WriteBTMic(sbcdata, sbcdata.length);
                            }
                            mBluetoothLeService.sendDatatoClients(sbcdata, mKwBLEData.device_id);
                            break;
                        case 128:
                            tldata = new byte[496];
                            SdkJniImp._Decompress(mKwBLEData.btdata, tldata, mKwBLEData.btdata.length);
                            mBluetoothLeService.sendDatatoClients(tldata, mKwBLEData.device_id);
                            break;
                        case KwBLEUtils.DEFAULT_CHARACTERISTIC_VALUE_SIZE:
                            SdkJniImp._DataHandle(mKwBLEData.btdata, mKwBLEData.device_id);
                            break;
                        default:
                            LogUtils.v("The size of KwBLEData has not match in DispatchThread");
                    }
                }
            }
        }
        // With the service reference cleared, a later start returns at once, so a handler whose
        // thread has ended is not relaunched.
        Active = false;
        mBluetoothLeService = null;
        LogUtils.v("KwBLEDataHandler run ended");
    }

    public boolean isActive() {
        return Active;
    }

    /**
     * Clears the flag under the service monitor, empties all three queues, then wakes the worker
     * so that a blocked wait returns and the loop sees Active false.
     */
    public void exited() {
        if (mBluetoothLeService == null) {
            Active = false;
            LogUtils.v("exited mKwBLEDataHandler == null");
        } else {
            synchronized (mBluetoothLeService) {
                Active = false;
            }
        }
        synchronized (mKwBLEDataQueue) {
            mKwBLEDataQueue.clear();
        }
        synchronized (mKwGattWriterQueue) {

            mKwGattWriterQueue.clear();
        }
        synchronized (KwBLERunnableQueue) {
            KwBLERunnableQueue.clear();
        }
        wake();
    }

    /**
     * The outer Active check is a fast exit. The second check under mlock, together with the
     * synchronized method, keeps to a single worker thread.
     */
    public synchronized void start() {
        if (mBluetoothLeService == null) {
            LogUtils.v("start mKwBLEDataHandler == null");
            return;
        }
        if (Active) {
            return;
        }
        synchronized (mlock) {
            LogUtils.v("handler Thread start");
            if (Active) {
                LogUtils.v("handler Thread is running");
            } else {
                Active = true;
                Thread thread = new Thread(this);
                thread.start();

            }
        }
    }

    /**
     * Queues the packet first, then notifies the worker only if it is parked, then starts the
     * worker if it is not active.
     */
    public void handlerKwBLEData(KwBLEData mKwBLEData) {
        mKwBLEDataQueue.addelement(mKwBLEData);
        waitedWake();
        if (!Active) {
            LogUtils.v("handler Thread has been stop");
            start();
        }
    }

    public void handlerKwGattWriter() {

        wake();
    }

    /**
     * Decides what the loop does next. It returns false when packets are queued, so the caller
     * polls one. It returns true when runnables are queued or a writer is writable, so the next
     * pass serves those first. Otherwise it blocks on mlock until wake or waitedWake and returns
     * true, which makes the loop re-check everything before polling. Holding mlock across the
     * checks and the wait means a notify sent under mlock cannot land between them.
     */
    public boolean waitedRunable() {
        synchronized (mlock) {
            synchronized (mKwBLEDataQueue) {
                if (mKwBLEDataQueue.size() > 0) {
                    return false;
                }
            }
            synchronized (KwBLERunnableQueue) {
                if (KwBLERunnableQueue.size() > 0) {
                    return true;
                }
            }
            synchronized (mKwGattWriterQueue) {
                for (KwGattWriter mKwGattWriter : mKwGattWriterQueue) {
                    if (mKwGattWriter.isWriteable()) {
                        return true;
                    }
                }
            }
            try {
                isWaited = true;
                mlock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isWaited = false;
            return true;
        }
    }

    /**
     * Notifies unconditionally, unlike waitedWake; used after new runnables, writer activity or
     * shutdown.
     */
    public void wake() {
        synchronized (mlock) {
            mlock.notify();
        }
    }

    public void waitedWake() {
        synchronized (mlock) {
            if (isWaited) {
                mlock.notify();
            }
        }
    }

    /**
     * Reports whether any running process or service matches a fixed list of names, as returned by
     * the system ActivityManager.
     */
    public boolean checkGardeTiaYunDongHuiGame() {
        int max_num = 0;
        ActivityManager activityManager = (ActivityManager) mBluetoothLeService.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mRunningAppProcessInfo = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : mRunningAppProcessInfo) {

            if (appProcess.processName == null) {
                continue;
            }
            LogUtils.v("appProcess.processName =" + appProcess.processName);
            if (appProcess.processName.equals("com.gardetia.yundonghui.sensor:service") || appProcess.processName.equals("com.gardetia.v5.sensor")
                    || appProcess.processName.equals("com.gardetia.v5.sensor:service")) {
                return true;
            }
        }
        // Fetches the service list with a growing limit, 50 then 100 and so on, until fewer
        // entries come back than were asked for. With 73 services, the first call returns 50, the
        // second returns 73, and the check ends with false.
        while (true) {
            max_num += 50;
            List<ActivityManager.RunningServiceInfo> mlist = activityManager.getRunningServices(max_num);
            for (ActivityManager.RunningServiceInfo info : mlist) {
                if (info.service == null || info.service.getClassName() == null) {
                    continue;
                }
                if (info.service.getClassName().equals("com.gardetia.yundonghui.sensor:service") || info.service.getClassName().equals("com.gardetia.v5.sensor:service")
                        || info.service.getClassName().equals("com.gardetia.launcher.common.FloatViewService")) {
                    return true;
                }
            }
            if (mlist.size() < max_num) {
                return false;
            } else {
                continue;
            }
        }
    }
}
