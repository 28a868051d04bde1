/*
 * Keeps the registry of clients, each keyed by a pid and uid, and fans device, sensor, key,
 * battery, version and message events out to them, while also relaying one shared data stream
 * toward the remote side. Per-client calls look the client up by pid and uid and do nothing, or
 * return null or false, when none matches. Broadcasts walk the list under its own monitor and call
 * each client while also holding Slock. A client whose callback returns false is dropped through
 * remoteException, which may also close all remote sensors. The outbound stream is a
 * producer-consumer pair: sendDataToRemote writes one buffer and wakes waiters on Slock, and
 * getPcmDataToRemote reads it, blocking when empty.
 */
package com.alviza.client;

import com.alviza.BluetoothLeService;
import com.alviza.ILeEventListener;
import com.alviza.IMessage;
import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;
import com.alviza.Ledev.KwBLEDevice;
import com.alviza.Ledev.KwBLEManager;
import com.alviza.Ledev.LocalBleDevice;
import com.alviza.utils.LogUtils;
import com.belronor.Kw24UsbDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理向client发送消息，录音数据采集等
 **/
public class ClientManager {
    int cur_position = 0;
    /**
     * Guards waiting and notifying for the outbound buffer, and is also held around each client
     * callback in the broadcast loops, so those callbacks never overlap the consumer's
     * re-check-then-wait step. Every method here that holds both locks takes mUpMSGClinets first
     * and Slock second.
     */
    private final Object Slock = new Object();
    private BluetoothLeService mBluetoothLeService = null;
    // 注册到此处的client 可考虑使用 WeakReference的弱引用 ,以便在某些情况下释放
    private List<Client> mUpMSGClinets = new ArrayList<Client>();
    /**
     * Single buffer for data heading to the remote side, shared by all producers and consumers; it
     * is kept out of mUpMSGClinets, so broadcasts and pid/uid lookups never touch it, and its
     * reads use device id -1.
     */
    private Client mDownMSGBuf = new Client(-1, -1);

    public ClientManager(BluetoothLeService mLeService) {
        mBluetoothLeService = mLeService;
    }

    // 线程安全
    public void sendDatatoClients(byte[] vbyte, int device_id) {
        // Holding the list monitor stops registration and removal from changing the list mid-loop;
        // each client gets the same array and device id, in registration order.
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mClient = mUpMSGClinets.get(index);
                mClient.writeData(vbyte, device_id);
            }
        }
    }

    // 远程向本地推送数据
    // producer
    public int sendDataToRemote(byte[] Data, int device_id) {
        // Writing before notifying means a consumer woken by notifyAll finds the data on its
        // re-read.
        mDownMSGBuf.writeData(Data, device_id);
        synchronized (Slock) {
            Slock.notifyAll();
        }
        // The count returned is simply the input length, whatever the buffer does with the data.
        return Data.length;
    }

    // consumer
    public byte[] getPcmDataToRemote() {
        byte[] data = mDownMSGBuf.readData(-1);
        if (data == null) {
            synchronized (Slock) {
                try {
                    // read again under the lock: a write notified before the wait is not missed
                    data = mDownMSGBuf.readData(-1);
                    if (data == null)
                        Slock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can see it; the method then falls
                    // through to one more read.
                    Thread.currentThread().interrupt();
                }
            }
            // A spurious wakeup, an interrupt, or another consumer taking the data first can still
            // leave this read empty, so callers must handle a null result.
            if (data == null)
                data = mDownMSGBuf.readData(-1);
        }
        return data;
    }

    /**
     * Always returns null.
     */
    public byte[] getOtherDataToRemote() {
        return null;
    }

    public void removeClient(int pid, int uid) {
        // The size check runs outside the lock only as a quick skip; the search itself is locked,
        // and only the first client matching pid and uid is cleared and removed.
        if (mUpMSGClinets.size() != 0) {
            synchronized (mUpMSGClinets) {
                for (int index = 0; index < mUpMSGClinets.size(); index++) {
                    Client mClient = mUpMSGClinets.get(index);
                    if (mClient.IsThisClientBuf(pid, uid)) {
                        mClient.clear();
                        mUpMSGClinets.remove(index);
                        LogUtils.i(" removeClient " + pid + " " + uid + " " + mUpMSGClinets.size());
                        return;
                    }
                }
            }
        }
    }

    // 线程安全
    public Client getTheClientBuffer(int pid, int uid) {
        // Linear search in registration order; returns the first match, or null when none, and the
        // returned reference stays usable after the lock is released.
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mClient = mUpMSGClinets.get(index);
                if (mClient.IsThisClientBuf(pid, uid)) {
                    return mClient;
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when no client matches and when that client's buffer yields null for this
     * device id.
     */
    public byte[] readClientBufData(int pid, int uid, int device_id) {
        byte[] data = null;
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            data = mClient.readData(device_id);
        }
        return data;
    }

    public byte[] readClientbufDataW(int pid, int uid, int device_id) {
        byte[] data = null;
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            // Same lookup as readClientBufData, but reads through the client's readDataW.
            data = mClient.readDataW(device_id);
        }
        return data;
    }

    // 原始CLIENT
    public boolean registerClientBuf(int pid, int uid) {
        // true means no client with this pid and uid existed, so one was added; false means an
        // existing one was kept unchanged. The lookup and the add take the list lock separately.
        boolean iExite = getTheClientBuffer(pid, uid) == null;
        if (iExite) {
            synchronized (mUpMSGClinets) {
                mUpMSGClinets.add(new Client(pid, uid));
            }
        }
        return iExite;
    }

    // 暂不处理client重复注册
    public boolean registerClientBuf(Client mClient) {
        // Because there is no duplicate check, registering a second client with the same pid and
        // uid adds another entry, and lookups only ever return the first.
        if (mClient == null) {
            return false;
        }
        synchronized (mUpMSGClinets) {
            mUpMSGClinets.add(mClient);
        }
        return true;
    }

    /**
     * Returns the client it pushed to, or null when none matches, so callers can tell whether the
     * data went anywhere.
     */
    public Client pushAudioTrace(byte[] data, int pid, int uid) {
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.PushAudioTrace(data);
        }
        return mClient;
    }

    /**
     * Returns false only when no client matches; otherwise the coding types are handed to that
     * client and true is returned.
     */
    public boolean setAudioEncode(int intype, int outtytpe, int pid, int uid) {
        boolean ret = true;
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.setAudioCoding(intype, outtytpe);
        } else
            ret = false;
        return ret;
    }

    public void flushData(int pid, int uid, int status) {
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.flushData(status);
        }
    }

    public void setAudioPatch(int pid, int uid, int patch, int device_id) {
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.setAudioPatch(patch, device_id);
        }
    }

    public boolean registerDeviceListener(ILeEventListener listener) {
        // Returns false when an existing client only had its listener replaced, and true when a
        // new client was created and registered.
        boolean ret = true;
        // Lookup and insert happen under one hold of the list monitor; the nested synchronized
        // blocks in getTheClientBuffer and registerClientBuf re-enter it, so no other thread can
        // register the same pid and uid in between.
        synchronized (mUpMSGClinets) {
            Client mClient = getTheClientBuffer(listener.pid, listener.uid);
            // 请求的pid uid不存在,则新建client
            if (mClient != null) {
                mClient.setDeviceListener(listener);
                ret = false;
            } else {
                mClient = new Client(listener.pid, listener.uid);
                mClient.setDeviceListener(listener);
                registerClientBuf(mClient);// 注册一个client到列表
            }
        }
        LogUtils.i("register App " + listener.pid + " " + listener.uid + " " + mUpMSGClinets.size());
        return ret;
    }

    /**
     * 向所有client推送传感器数据
     *
     * @param mJniSensors
     */
    public void dispatchSensorsEvent(KwSensors mJniSensors) {
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mClient = mUpMSGClinets.get(index);
                // 向client的广播队列压入传感器数据,失败则移除该client
                synchronized (Slock) {
                    // With clients [A, B, C], if B at index 1 fails, remoteException removes it
                    // (re-entering the list monitor), index drops to 0, and the loop increment
                    // lands on 1, now C, so no client is skipped.
                    if (!mClient.onSensorsEvent(mJniSensors)) {
                        remoteException(mClient);
                        index--;
                    }
                }
            }
        }
    }

    /**
     * 向所有client推送按键数据
     *
     * @param mKwKeyEvent
     */
    public void dispatchKeyEvent(KwKeyEvent mKwKeyEvent) {
        // 向client的广播队列压入按键数据
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mClient = mUpMSGClinets.get(index);
                synchronized (Slock) {
                    // Same removal and index step-back as in dispatchSensorsEvent.
                    if (!mClient.OnKeyEvent(mKwKeyEvent)) {
                        remoteException(mClient);
                        index--;
                    }
                }
            }
        }
    }

    public void onDeviceStatus(KwBLEDevice device, int status) {
        LogUtils.i("onDeviceStatus mUpMSGClinets " + mUpMSGClinets.size());
        // A null device is ignored. For each client the device set is updated first, cleared on
        // disconnect and added on connect, other statuses changing nothing, and only then is the
        // status pushed, so the client's state matches the event it receives.
        if (device != null) {
            synchronized (mUpMSGClinets) {
                for (int index = 0; index < mUpMSGClinets.size(); index++) {
                    Client mClient = mUpMSGClinets.get(index);
                    // 2: 断开, 1: 连接
                    if (status == LocalBleDevice.GATT_DISCONNECTED) {
                        mClient.clear(device, status);
                    } else if (status == LocalBleDevice.GATT_CONNECTED) {
                        mClient.addDevice(device, status);
                    }
                    // 向client推送设备状态
                    synchronized (Slock) {
                        if (!mClient.onAppDeviceStatus(device, status)) {
                            remoteException(mClient);
                            index--;
                        }
                    }
                }
            }
        }
    }

    public void onDeviceStatus(int device_id, int status, byte[] address, byte[] name) {
        // Unlike the device-object overload, this one only forwards the status and leaves each
        // client's device set untouched.
        LogUtils.v("mUpMSGClinets " + mUpMSGClinets.size() + " onDeviceStatus " + device_id + " status " + status);
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mClient = mUpMSGClinets.get(index);
                // 向client推送设备状态
                synchronized (Slock) {
                    if (!mClient.onAppDeviceStatus(device_id, status, address, name)) {
                        remoteException(mClient);
                        index--;
                    }
                }
            }
        }
    }

    public void notifyAppUsbDevStatus(List<Kw24UsbDevice> mlistKwdevs, int pid, int uid) {
        // Reports only online USB devices, and only to the client matching pid and uid; a null
        // list or missing client does nothing. Address and name are turned into bytes with the
        // platform default charset.
        if (mlistKwdevs != null) {
            Client mClient = getTheClientBuffer(pid, uid);
            if (mClient == null) {
                LogUtils.v("mClient == null,pid=" + pid + " uid=" + uid);
                return;
            }
            for (int i = 0; i < mlistKwdevs.size(); i++) {
                Kw24UsbDevice mBelroNorDevice = mlistKwdevs.get(i);
                if (mBelroNorDevice.getStatus() == Kw24UsbDevice.USBDEVICE_STATUS_ON_LINE) {
                    synchronized (mUpMSGClinets) {
                        if (!mClient.onAppDeviceStatus(mBelroNorDevice.getDeviceId(), mBelroNorDevice.getStatus(),
                                mBelroNorDevice.getAddress().getBytes(), mBelroNorDevice.getName().getBytes())) {
                            remoteException(mClient);
                            // After a failed push the client has been removed, so the remaining
                            // devices are not reported.
                            return;
                        }
                    }
                }
            }
        }
    }

    public void notifyAppDevStatus(List<KwBLEDevice> mlistKwdevs, int pid, int uid) {
        if (mlistKwdevs != null) {
            // mClient may be null here; the connected-device branch then does nothing, but the
            // battery broadcast below still runs.
            Client mClient = getTheClientBuffer(pid, uid);
            for (int i = 0; i < mlistKwdevs.size(); i++) {
                KwBLEDevice mKwBLEDevice = mlistKwdevs.get(i);
                if (mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTED && mClient != null) {
                    mClient.addDevice(mKwBLEDevice, LocalBleDevice.GATT_CONNECTED);// 向client添加Device
                    synchronized (mUpMSGClinets) {
                        if (!mClient.onAppDeviceStatus(mKwBLEDevice, LocalBleDevice.GATT_CONNECTED)) {
                            remoteException(mClient);
                            // Clearing the reference stops later devices in the list from being
                            // pushed to a client that is no longer registered.
                            mClient = null;
                        }
                    }
                }
                // Runs for every device in the list, connected or not and whether or not a client
                // was found, and reaches all registered clients, not only the requesting one.
                onBattary(mKwBLEDevice.Battary_value, mKwBLEDevice.getDeviceId());
            }
        }
    }

    public void onBattary(int battv, int device_id) {
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mclient = mUpMSGClinets.get(index);
                synchronized (Slock) {
                    // Same removal and index step-back as the other broadcasts.
                    if (!mclient.onBattary(battv, device_id)) {
                        remoteException(mclient);
                        index--;
                    }
                }
            }
        }
    }

    public void onRequestConnect(int ret_code) {
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mclient = mUpMSGClinets.get(index);
                synchronized (Slock) {
                    if (!mclient.onRequestConnect(ret_code)) {
                        remoteException(mclient);
                        index--;
                    }
                }
            }
        }
    }

    public void onDeviceVersion(int device_id, byte[] version) {
        synchronized (mUpMSGClinets) {
            for (int index = 0; index < mUpMSGClinets.size(); index++) {
                Client mclient = mUpMSGClinets.get(index);
                synchronized (Slock) {
                    if (!mclient.onDeviceVersion(device_id, version)) {
                        remoteException(mclient);
                        index--;
                    }
                }
            }
        }
    }

    public void remoteSensorsCtrl(int status, int pid, int uid) {
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.onSensorsStatus(status);
        }
    }

    // 退出语音录音状态（从读队列读数据还是直接读麦数据）
    public void exitReadVoice(int pid, int uid, int device_id) {
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.exitReadVoice(device_id);
        }
    }

    // 启用语音
    public void enableVoice(int pid, int uid, int device_id) {
        Client mClient = getTheClientBuffer(pid, uid);
        if (mClient != null) {
            mClient.enableVoice(device_id);
        }
    }

    private void remoteException(Client mClient) {
        LogUtils.i("remoteException " + mUpMSGClinets.size());
        // Removes by pid and uid, so it drops the first entry with those values, which is this
        // client unless duplicates were registered.
        removeClient(mClient.ClientPid, mClient.ClientUid);
        if (mClient.isUpSensosData() && mBluetoothLeService != null) { // 如果正在使用传感器,当注销失败后即关闭遥控器
            // Locks the service object while fetching its manager; when getKwBLEManager returns
            // null, nothing is closed.
            synchronized (mBluetoothLeService) {
                KwBLEManager mKwBLEManager = mBluetoothLeService.getKwBLEManager();
                if (mKwBLEManager != null) {
                    mKwBLEManager.closeAllRemoteSensors();
                }
            }
        }
        // Sent to the removed client whether or not sensors were closed above.
        mClient.onSensorsStatus(0);
    }

    public void free() {
        if (mUpMSGClinets != null) {
            // Clears every client but leaves each one registered, so lookups and broadcasts still
            // reach them afterwards.
            synchronized (mUpMSGClinets) {
                for (int index = 0; index < mUpMSGClinets.size(); index++) {
                    Client mclient = mUpMSGClinets.get(index);
                    mclient.clear();
                }
            }
        }
    }

    public void handleClientMessage(IMessage mMessage) {
        synchronized (mUpMSGClinets) {
            // The index is advanced by hand: skipped and delivered clients move it on by one,
            // while a failed client nets zero, index-- then index++ leaving it on the slot that
            // now holds the next client. Fingerprint messages go only to clients with enableFinger
            // set; every other type goes to all.
            for (int index = 0; index < mUpMSGClinets.size(); ) {
                Client mclient = mUpMSGClinets.get(index);
                if (mMessage.getMainType() == IMessage.FINGER_PRINT_MAIN_TYPE) {
                    if (!mclient.enableFinger) {
                        index++;
                        continue;
                    }
                }
                synchronized (Slock) {
                    if (!mclient.handleClientMessage(mMessage)) {
                        remoteException(mclient);
                        index--;
                    }
                    index++;
                }
            }
        }
    }
}
