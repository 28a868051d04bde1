/*
 * Runs BLE pairing and connection steps on a Handler's looper. Device discovery leads to bonding,
 * bonding leads to a connect request, and a connection leads to GATT service setup, with toasts
 * and client notifications along the way. The constructor stores the service, and init must supply
 * the client manager and BLE manager before messages arrive; until then every message is logged
 * and dropped. The helper methods queue codes, devices and runnables so the work runs on this
 * handler's thread.
 */
package com.alviza;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alviza.Ledev.KwBLEManager;
import com.alviza.Ledev.LocalBleDevice;
import com.alviza.client.ClientManager;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class KwBleEvHandler extends Handler {

    private KwBLEManager mKwBLEManager = null;
    private ClientManager mClientManager = null;
    private BluetoothLeService mBluetoothLeService = null;

    public KwBleEvHandler(BluetoothLeService bluetoothLeService ){
        mBluetoothLeService = bluetoothLeService;
    }

    public void init(ClientManager clientManager, KwBLEManager ble) {
        mClientManager = clientManager;
        mKwBLEManager = ble;
    }

    /**
     * Queues what with arg1 set to arg after times milliseconds; msg.obj stays null.
     */
    public synchronized void handleMessage(int what, int arg, int times) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg;
        sendMessageDelayed(msg, times);
    }

    /**
     * Queues the message immediately with the device in obj. The DEVICE_FOUND, DEVICE_BONDED and
     * DEVICE_CONNECTED cases cast obj to BluetoothDevice, so those codes need to be sent through
     * this overload.
     */
    public synchronized void handleMessage(int what,  BluetoothDevice obj){
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        sendMessage(msg);
    }

    public synchronized void handlepostDelayed(Runnable r, int times) {
        if (r != null) {
            postDelayed(r, times);
        }
    }

    /**
     * Removes every pending post of this exact Runnable instance; a different instance with the
     * same code is not matched.
     */
    public synchronized void cancalTimer(Runnable r) {
        if (r != null) {
            removeCallbacks(r);
        }
    }

    /**
     * Does the same as handlepostDelayed but without synchronization.
     */
    public void handlePostRunnable(Runnable r, int delayMillis) {
        if (r != null) {
            postDelayed(r, delayMillis);
        }
    }

    public void handleRemoveRunnable (Runnable r) {
        if (r != null) {
            removeCallbacks(r);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Both managers come from init, and messages that arrive before it are discarded rather
        // than kept for later.
        if (mKwBLEManager == null || mClientManager == null) {
            LogUtils.i("mKwBLEManager == null || mClientManager == null");
            return;
        }

        // message codes are the event ids shared with BluetoothLeService and the client callbacks
        switch (msg.what) {
            case LocalBleDevice.DEVICE_FOUND: {
                LogUtils.i("ble device is Found success!");
                // Invalid devices return here and skip the removeMessages call at the end. A valid
                // device is bonded only while a connect request is pending, and only after
                // discovery is stopped.
                if(!mKwBLEManager.checkvaliddev((BluetoothDevice)msg.obj)) {
                    LogUtils.i("device Not available");
                    return;
                }
                if (mKwBLEManager.isRequestconnect()) {
                    mKwBLEManager.closeBtDiscovery();
                    mBluetoothLeService.createBond((BluetoothDevice) msg.obj);
                }
                break;
            }

            case LocalBleDevice.RQUEST_CONNECT_EVENT: {
                LogUtils.i("Receive request createbond Broadcast");
                // Below KwBLEUtils.AndroidAPI the request is ignored before initConnect runs.
                // Otherwise, a request that is already pending only shows a toast. A new request
                // sets the request flag and starts a scan, and its DEVICE_FOUND results then lead
                // to bonding.
                if (KwBLEUtils.getAndroidSDKVersion() < KwBLEUtils.AndroidAPI) {
                    return;
                } else {
                    mKwBLEManager.initConnect();
                }

                if (mKwBLEManager.isRequestconnect()) {
                    mBluetoothLeService.ToastShow("正在配对连接", Toast.LENGTH_LONG);
                    return;
                } else {
                    mBluetoothLeService.ToastShow("开始配对连接", Toast.LENGTH_LONG);
                    mKwBLEManager.setRequestStatus(true);
                    mKwBLEManager.scanLeDevice();
                }
                break;
            }
            case LocalBleDevice.FIND_REMOTE_EVENT: {
                LogUtils.i("Receive request find me Broadcast");
                mKwBLEManager.sendFindMe(0);
                break;
            }
            case LocalBleDevice.CONNECT_SUCCESS_EVENT: {
                mClientManager.onRequestConnect(LocalBleDevice.CONNECT_SUCCESS_EVENT);
                LogUtils.i("CONNECT_SUCCESS success");
                // The request flag is checked before it is cleared, so the toast appears only for
                // pairing started through this handler. The flag is cleared either way.
                if (mKwBLEManager.isRequestconnect()) {
                    mBluetoothLeService.ToastShow("配对连接成功", Toast.LENGTH_SHORT);
                }

                mKwBLEManager.setRequestStatus(false);
                break;
            }
            case LocalBleDevice.CONNECT_FAILED_EVENT: {
                mClientManager.onRequestConnect(LocalBleDevice.CONNECT_FAILED_EVENT);
                if (mKwBLEManager.isRequestconnect()) {
                    mBluetoothLeService.ToastShow("配对连接失败", Toast.LENGTH_SHORT);
                }
                mKwBLEManager.setRequestStatus(false);
                break;
            }
            case LocalBleDevice.RQUEST_CONNECT_START: {
                mClientManager.onRequestConnect(LocalBleDevice.RQUEST_CONNECT_START);
                break;
            }
            case LocalBleDevice.DEVICE_CONNECTING: {
                mClientManager.onRequestConnect(LocalBleDevice.DEVICE_CONNECTING);
                mBluetoothLeService.ToastShow("正在进行配对连接", Toast.LENGTH_SHORT);
                break;
            }
            case LocalBleDevice.GATT_DISCONNECTED: {
                mBluetoothLeService.ToastShow("设备断开连接", Toast.LENGTH_LONG);
                break;
            }
            case LocalBleDevice.DEVICE_BONDED:{
                LogUtils.i("ble device bonded success!" + ((BluetoothDevice)msg.obj).getAddress());
                // Records the bond and cancels this device's bond timer, then asks the service to
                // connect.
                mKwBLEManager.setBondStatus((BluetoothDevice)msg.obj, LocalBleDevice.DEVICE_BONDED);
                mKwBLEManager.cancalBondTimer((BluetoothDevice)msg.obj);
                mBluetoothLeService.requestConnect((BluetoothDevice)msg.obj);
                break;
            }
            case LocalBleDevice.DEVICE_CONNECTED: {
                LogUtils.i("new ble connected!" + ((BluetoothDevice)msg.obj).getAddress());

                mKwBLEManager.cancalConnectTimer((BluetoothDevice)msg.obj);
                mBluetoothLeService.connectGAttService((BluetoothDevice)msg.obj);
                break;
            }
            default:
                break;
        }

        // Drops messages still queued with the same what and the same obj instance, so duplicates
        // already waiting are not handled again. The early returns above skip this step.
        removeMessages(msg.what, msg.obj);
    }
}
