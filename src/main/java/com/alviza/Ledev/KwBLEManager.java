/*
 * Keeps one registry of remote devices for a Bluetooth service and routes connection, bonding,
 * discovery and remote-control requests to the matching device object. Devices are registered by
 * address through addBtDevice, and most public calls first register or look up the device and then
 * hand the work to it. A bound system input-device service supplies connection state and the
 * connect and disconnect calls; binding it also starts a background scan that reattaches bonded LE
 * remotes that are already connected. Discovery is timed with a scan timer posted on the event
 * handler given to init, so init must be called before discovery. Hidden adapter and device
 * methods are reached by reflection, and their failures are only printed.
 */
package com.alviza.Ledev;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothInputDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvabex.ledata.KwBLEDataHandler;
import com.alviza.BluetoothLeService;
import com.alviza.KwBleEvHandler;
import com.alviza.SdkJniImp;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point between the owning BluetoothLeService and the per-device KwBLEDevice objects;
 * several methods are synchronized on this instance, so a long sleep inside one of them blocks the
 * other synchronized methods.
 */
public class KwBLEManager
{
    /**
     * Device ids are list positions: a new device gets the current size as its id, and entries are
     * only removed all at once in exit, so an id stays equal to its index until then;
     * copy-on-write lets the iterating loops run while another thread adds a device.
     */
    private List<KwBLEDevice> mbtdevlist = null;
    private Context mContext = null;
    /**
     * Owner service; it receives device status changes and builds each device's data handler.
     */
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Only set by initConnect or by scanConnectedDevice, so methods that use it without a null
     * check need one of those to have run first.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    
    /**
     * Timeout task for the running discovery; it is replaced on each startBtDiscovery and
     * cancelled only while it has not yet run.
     */
    private ScanDeviceTimer mScanDeviceTimer = null;
    
    /**
     * Binder proxy to the system input-device service, set in onServiceConnected and cleared in
     * onServiceDisconnected; null means not bound yet.
     */
    private IBluetoothInputDevice mService = null;
    private String TAG = "BluetoothLeService";
    
    public boolean BtOpenAndDiscovery = false;
    
    /**
     * Holds the pending Bluetooth on/off operation mode so a later adapter state change can be
     * matched to the request that caused it.
     */
    private BTSwitchManager mbtswitch = null;
  
    /**
     * Software flag for discovery; set just before startDiscovery runs and cleared by
     * closeBtDiscovery and stopScanBLE, independent of the adapter's own state.
     */
    private boolean discoverystatus = false;
    
    private boolean isRequestconn = false;
    
    private KwBLEDataHandler mKwBLEDataHandler = null;
    /**
     * Event handler set by init; startBtDiscovery does nothing while it is null, and the connect
     * and bond paths skip their events.
     */
    private KwBleEvHandler mKwBleEvHandler = null;
    
    BluetoothAdapter adapter = null;
    
    public static final String REQUEST_CONNECT_ACTION = "com.obvabex.action.REQUEST_CONNECT";
    public static final String NOTIFY_DEVICE_CONNECT_ACTION = "com.alviza.kehwinbledev.connect.action";
    public static final String NOTIFY_DEVICE_START_CONNECT = "com.alviza.kehwinbledev.start.connect";
    public static final String NOTIFY_DEIVCE_CONNECT_FALIED_ACTION = "com.alviza.kehwinbledev.connect.failed.action";
    public static final String DEVICE_STATUS_CHANGE_ACTION =    "com.alviza.aidl.obvabexBtServiceBroadcast";
    @SuppressLint("NewApi")
    public static final String FIND_REMOTE_ACTION = "com.obvabex.action.FIND_REMOTECONTROL";
    
    /**
     * Takes the application context rather than the service itself, and starts the data handler at
     * once, so exit is needed to stop it again.
     */
    public KwBLEManager(BluetoothLeService leService)
    {
        mContext = leService.getApplicationContext();
        mbtdevlist = new CopyOnWriteArrayList<KwBLEDevice>();
        mBluetoothLeService = leService;
        mbtswitch = new BTSwitchManager();
        mKwBLEDataHandler = new KwBLEDataHandler(mBluetoothLeService);
        mKwBLEDataHandler.start();
    }
    
    /**
     * Must run before startBtDiscovery, which returns early without this handler.
     */
    public void init(KwBleEvHandler handler)
    {
        mKwBleEvHandler = handler; 
    }
    
    public KwBLEDataHandler getKwBLEDataHandler()
    {
        return mKwBLEDataHandler;
    }
    
    /**
     * Returns the existing id when the address is already known, refreshing the stored
     * BluetoothDevice; otherwise appends a new entry whose id is the current list size, so with
     * two known devices the next one gets id 2, and reports it to the service as
     * GATT_DISCONNECTED.
     */
    public synchronized int addBtDevice(BluetoothDevice btdev)
    {
        KwBLEDevice mKwBLEDevice = getDeviceByAddress(btdev.getAddress());
        if(mKwBLEDevice != null)
        {
            mKwBLEDevice.setDevice(btdev);
        }
        else
        {
            mKwBLEDevice = new KwBLEDevice(KwBLEManager.this, mbtdevlist.size(),btdev,mBluetoothLeService);
            mbtdevlist.add(mKwBLEDevice);
            mBluetoothLeService.onDeviceStatus(mKwBLEDevice, LocalBleDevice.GATT_DISCONNECTED);
            LogUtils.i(TAG, "add new device id " + mKwBLEDevice.getDeviceId());
        }
        return mKwBLEDevice.getDeviceId();
    }
    
    /**
     * Returns true only when the device starts a GATT connect; with refresh set and the device
     * already connecting or connected, it only posts DEVICE_CONNECTING with SCAN_TIMER_OVER and
     * returns false.
     */
    public synchronized boolean requestConnectGatt(BluetoothDevice btdev, boolean refresh)
    {
        boolean success = false;
        KwBLEDevice mKwBLEDevice = getDeviceById(addBtDevice(btdev));
        if(mKwBLEDevice != null)
        {
            if(refresh && (mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTING || mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTED))
            {
                if(mKwBleEvHandler != null)
                {
                    mKwBleEvHandler.handleMessage(LocalBleDevice.DEVICE_CONNECTING, LocalBleDevice.SCAN_TIMER_OVER, 0);
                }
            }
            else
            {
                LogUtils.i(TAG, "requestConnectGatt " + mKwBLEDevice.getDeviceId());
                success = mKwBLEDevice.requestConnectGatt();
            }
        }
        return success;
    }
    
    /**
     * Ids outside 0 to size minus 1, including negative ones, give null rather than an exception.
     */
    public KwBLEDevice getDeviceById(int dev_id)
    {
        if(dev_id >= 0 && dev_id < mbtdevlist.size())
        {
            return mbtdevlist.get(dev_id);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Linear search by address; a null address or no match gives null.
     */
    protected KwBLEDevice getDeviceByAddress(final String address)
    {
        if(address != null)
        {
            Iterator<KwBLEDevice> iter = mbtdevlist.iterator();
            while(iter.hasNext())
            {
                KwBLEDevice dev = iter.next();
                if(address.equals(dev.getAddress()))
                {
                    return dev;
                }
            }
        }
        return null;
        
    }
    
    public List<KwBLEDevice> getKwBLEDevices()
    {
        return mbtdevlist;
    }
    
    public boolean isRequestconnect() {
        return isRequestconn;
    }
    
    public void setRequestStatus(boolean falgs) {
        isRequestconn = falgs;
    }
    
    /**
     * Cancels any previous timer and running discovery, then restarts discovery after a short
     * settling delay, or turns the adapter on when it is off.
     */
    public synchronized void startBtDiscovery()
    {
        if(mKwBleEvHandler == null)
        {
            LogUtils.i(TAG, "startBtDiscovery mKwBleEvHandler == null");
            return;
        }
        // Delay before startDiscovery: 0 when nothing was running, 100 ms after a previous timer,
        // 200 ms when the adapter was discovering; 200 wins when both apply.
        int timer = 0;
        if(mScanDeviceTimer != null)
        {
            if(!mScanDeviceTimer.isHasTimeOver())
            {
                mKwBleEvHandler.cancalTimer(mScanDeviceTimer);
                mScanDeviceTimer = null;
            }
            timer = 100;
        }
        
        if(mBluetoothAdapter.isDiscovering())
        {
            mBluetoothAdapter.cancelDiscovery();
            timer = 200;
        }
        // The timeout is posted at SCAN_TIMEOVER_VAL plus the same delay, so the scan window is
        // measured from the moment discovery actually starts.
        mScanDeviceTimer = new ScanDeviceTimer(KwBLEManager.this, mKwBleEvHandler);
        mScanDeviceTimer.setScanMode(ScanDeviceTimer.ORDINARY_SCAN_MODE);
        setScanmode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        
        // When the adapter is off, only the switch mode is recorded and the adapter enabled; no
        // discovery or timeout is posted in this call.
        if(!mBluetoothAdapter.isEnabled())
        {
            mbtswitch.setOperationMode(BTSwitchManager.TURN_ONOFF_DISCOVERY);
            mBluetoothAdapter.enable();
        }
        else
        {
            mKwBleEvHandler.handlepostDelayed(mScanDeviceTimer, ScanDeviceTimer.SCAN_TIMEOVER_VAL + timer);
            mKwBleEvHandler.handlepostDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updataDiscoveryStatus(true);
                    mBluetoothAdapter.startDiscovery();
                }
            } , timer);
        }
    }
    
    /**
     * Clears the flag first so isDiscoverying reports false even if cancelDiscovery fails.
     */
    public void closeBtDiscovery()
    {
        updataDiscoveryStatus(false);
        mBluetoothAdapter.cancelDiscovery();
    }
    
    /**
     * Connected devices are closed through the app path and the rest just have their GATT closed;
     * every device is freed, but the list keeps them and their ids.
     */
    public void closeAllConnect()
    {
        Iterator<KwBLEDevice> iter = mbtdevlist.iterator();
        while(iter.hasNext())
        {
            KwBLEDevice dev = iter.next();
            if(dev.gattconnectstatus == LocalBleDevice.GATT_CONNECTED)
            {
                dev.appCloseGattConnect(false);
            }
            else
            {
                dev.closeGatt();
            }
            dev.free();
        }
        
    }
    
    /**
     * True only when the adapter is known and the device address has valid Bluetooth address
     * syntax.
     */
    public boolean checkvaliddev(BluetoothDevice dev) {
        if(mBluetoothAdapter != null && dev != null){
            return dev != null && BluetoothAdapter.checkBluetoothAddress(dev.getAddress());
        }else{
            return false;
        }
    }
    
    /**
     * Ensures the adapter and input service are set up before the device starts its own connect
     * request.
     */
    public void requestConnect(BluetoothDevice btdev)
    {
        KwBLEDevice mKwBLEDevice = getDeviceById(addBtDevice(btdev));
        if(mKwBLEDevice != null)
        {
            initConnect();
            mKwBLEDevice.requestConnect();
        }
    }
    
    
    /**
     * Posts CONNECT_FAILED_EVENT when no device entry is found, and does nothing when the device
     * is already GATT-connected or device-connected, so bonding starts only for idle devices.
     */
    public void createBond(BluetoothDevice btdev)
    {
        KwBLEDevice mKwBLEDevice = getDeviceById(addBtDevice(btdev));
        if(mKwBLEDevice == null)
        {
            if(mKwBleEvHandler != null)
            {
                mKwBleEvHandler.handleMessage(LocalBleDevice.CONNECT_FAILED_EVENT, LocalBleDevice.SCAN_TIMER_OVER, 0);
            }
            return;
        }
        else if(mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTED || mKwBLEDevice.connectstatus == LocalBleDevice.DEVICE_CONNECTED)
        {
            LogUtils.i(TAG, "gattconnectstatus == GATT_CONNECTED");
            return;
        }
        mKwBLEDevice.createBond();
    }
    
    /**
     * Locks the switch manager so the TURN_ON_OFF mode is set before the disable can trigger a
     * state change that reads it.
     */
    public void restartBluetooth()
    {
        synchronized (mbtswitch)
        {
            mbtswitch.setOperationMode(BTSwitchManager.TURN_ON_OFF);
            closeBluetooth();
        }
    }
    
    @SuppressLint("NewApi")
    public synchronized void initConnect()
    {
        if(mContext != null)
        {
            if(mBluetoothAdapter == null)
            {
                BluetoothManager bluetoothManager =
                    (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            
            if(mService == null)
            {
                // The component comes from resolveSystem; when reflection fails it is null and the
                // bind uses the action alone.
                Intent it = new Intent(IBluetoothInputDevice.class.getName());
                ComponentName comp = resolveSystem(mContext.getPackageManager(), it);
                it.setComponent(comp);
                // Flag 0 binds without auto-create, so the connection only arrives if the service
                // already runs.
                mContext.bindService(it, conn, 0);
                KwBLEUtils.dealay(50);
            }
        }
    }
    
    private ServiceConnection conn = new ServiceConnection()
    {
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
            
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IBluetoothInputDevice.Stub.asInterface(service);
            // remotes already connected when the service starts: it sleeps, so off the main thread
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    scanConnectedDevice();
                }
            }).start();
        }
    };
    
    /**
     * Connects the device through the input service after raising its priority to 100; false when
     * the service stays unbound after one bind attempt and a 1000 ms wait, when the device is
     * null, or when the remote call fails.
     */
    public synchronized boolean startConnect(BluetoothDevice bledev)
    {
        boolean isSuc = false;
        try
        {
            
            if(mService == null)
            {
                initConnect();
                KwBLEUtils.dealay(1000);
                if(mService == null)
                    return isSuc;
            }
            
            if(mService != null && bledev != null)
            {
                mService.setPriority(bledev, 100);
                if(mService.connect(bledev))
                {
                    isSuc = true;
                }
            }
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
        return isSuc;
    }
    
    /**
     * Calls the hidden Intent.resolveSystemService through reflection with flags 0; any reflection
     * error gives null.
     */
    private ComponentName resolveSystem(PackageManager pack, Intent intent)
    {
        ComponentName comp = null;
        try
        {
            Class<Intent> itclass = Intent.class;
            Method mt =
                itclass.getMethod("resolveSystemService", new Class[] {PackageManager.class, Integer.TYPE});
            comp = (ComponentName)mt.invoke(intent, new Object[] {pack, 0});
            return comp;
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    @SuppressLint("NewApi")
    public void scanConnectedDevice()
    {
        if(mBluetoothAdapter != null)
        {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            String deviceName = null;
            for(BluetoothDevice dev : pairedDevices)
            {
                deviceName = dev.getName();
                if(KwBLEUtils.isKwBLEDevice(deviceName) && isHaveConnnected(dev) && (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE))
                {
                    LogUtils.i(TAG, "device address:" + dev.getAddress());
                    requestConnectGatt(dev, true);
                    KwBLEUtils.dealay(3000);
                }
            }
        }
        else
        {
            BluetoothManager bluetoothManager =
                (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }
    
    /**
     * Sends the find-me command with 1 only when the given id belongs to a GATT-connected device;
     * otherwise nothing is sent.
     */
    public void sendFindMe(int device_id) {
        for(KwBLEDevice dev : mbtdevlist) {
            if(dev.gattconnectstatus == LocalBleDevice.GATT_CONNECTED && dev.getDeviceId() == device_id) {
                SdkJniImp._StartFindMe(1, device_id);
            }
        }
    }
    
    /**
     * True only when the input service reports STATE_CONNECTED; an unbound service gets one 50 ms
     * wait without rebinding, and a remote failure returns false.
     */
    public synchronized boolean isHaveConnnected(BluetoothDevice dev)
    {
        boolean result = false;
        if(dev != null)
        {
            
            if(mService == null)
            {
                KwBLEUtils.dealay(50);
            }
            try
            {
                if(mService != null)
                {
                    if(mService.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED)
                    {
                        result = true;
                    }
                }
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Lowers the device priority to 0 before disconnecting it; returns false without a call when
     * the device, the service or the argument is missing. It also registers an unknown device as a
     * side effect.
     */
    public boolean closeConnect(BluetoothDevice bledev)
    {
        KwBLEDevice mKwBLEDevice = getDeviceById(addBtDevice(bledev));
        boolean isSuc = false;
        if(mKwBLEDevice == null || mService == null || bledev == null)
        {
            return isSuc;
            
        }
        
        try
        {
            mService.setPriority(bledev, 0);
            if(mService.disconnect(bledev))
            {
                isSuc = true;
            }
            LogUtils.i(TAG, "clear connectionState");
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
        
        return isSuc;
    }
    
    /**
     * Calls the hidden BluetoothAdapter.setScanMode through reflection; any failure is only
     * printed, and the adapter must already be set.
     */
    public void setScanmode(int mode)
    {
        Class btclass = mBluetoothAdapter.getClass();
        try
        {
            Method scanmode = btclass.getMethod("setScanMode", new Class[] {Integer.TYPE});
            scanmode.invoke(mBluetoothAdapter, new Object[] {mode});
        }
        catch(NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
        }
        
    }
    
    public boolean initBluetooth()
    {
        String name = null;
        boolean isSuc = false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for(BluetoothDevice dev : pairedDevices)
        {
            name = dev.getName();
            if(name == null)
            {
                continue;
            }
            if(KwBLEUtils.isKwBLEDevice(name) && isHaveConnnected(dev))
            {
                
            }
        }
        return isSuc;
    }
    
    /**
     * Registers the device if it is new, so an unknown device reads back as the GATT_DISCONNECTED
     * state it was given, not START_STATUS.
     */
    public int getGattConnectStatus(BluetoothDevice dev)
    {
        KwBLEDevice mKwBLEDevice = getDeviceById(addBtDevice(dev));
        if(mKwBLEDevice == null)
        {
            return LocalBleDevice.START_STATUS;
        }
        return mKwBLEDevice.gattconnectstatus;
    }
    
    /**
     * Lookup only; an unknown id returns START_STATUS.
     */
    public int getGattConnectStatus(int deviceid)
    {
        KwBLEDevice mKwBLEDevice = getDeviceById(deviceid);
        if(mKwBLEDevice == null)
        {
            return LocalBleDevice.START_STATUS;
        }
        return mKwBLEDevice.gattconnectstatus;
    }
    
    
    public int getBTSwitchMode() {
        return mbtswitch.getOperationMode();
    }
    
    public void resetBTSwitchMode() {
        mbtswitch.setOperationMode(BTSwitchManager.STATUS_DEFAULT);
    }
    
    public void openBluetooth()
    {
        if(!mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.enable();
        }
    }
    
    public void closeBluetooth()
    {
        if(mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.disable();
        }
    }
    
    public boolean isDiscoverying()
    {
        return discoverystatus;
    }
    
    public void updataDiscoveryStatus(boolean status)
    {
        discoverystatus = status;
    }
    
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void stopScanBLE()
    {
        updataDiscoveryStatus(false);
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public synchronized void scanLeDevice()
    {
        startBtDiscovery();
    }
    
    
    
    /**
     * Unlike createBond, it skips the connection-state checks and the failure event.
     */
    public void createBtBond(BluetoothDevice btdev)
    {
        KwBLEDevice mKwBLEDevice = getDeviceById(addBtDevice(btdev));
        mKwBLEDevice.createBond();
    }
    
    /**
     * Uses reflection for the hidden cancelBondProcess; a null device is ignored and any failure
     * is only printed.
     */
    public void cancelbondprocess(BluetoothDevice device)
    {
        if(device != null) {
            try
            {
                Class btclass = device.getClass();
                Method cancelbond = btclass.getMethod("cancelBondProcess");
                try
                {
                    cancelbond.invoke(device);
                }
                catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch(InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch(NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Calls the hidden removeBond the same way, so the bond is dropped on the system side while
     * the registry entry stays.
     */
    public void removeBond(BluetoothDevice dev)
    {
        if(dev != null) {
            try
            {
                Class btclass = dev.getClass();
                Method cancelbond = btclass.getMethod("removeBond");
                try
                {
                    cancelbond.invoke(dev);
                }
                catch(IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch(InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            catch(NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    
    /**
     * True as soon as any registered device is in DEVICE_BONDING.
     */
    public boolean isHaveDeviceBonding() {
        boolean result = false;
        Iterator<KwBLEDevice> iter = mbtdevlist.iterator();
        while(iter.hasNext())
        {
            KwBLEDevice dev = iter.next();
            if(dev.bondstatus == LocalBleDevice.DEVICE_BONDING) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    
    /**
     * These address-based setters and the timer and failure helpers below never register a device;
     * an unknown address is ignored.
     */
    public void setConnectStatus(BluetoothDevice device,int status)
    {
        if(device != null) {
            KwBLEDevice mKwBLEDevice = getDeviceByAddress(device.getAddress());
            if(mKwBLEDevice != null) {
                mKwBLEDevice.connectstatus = status;
            }
        }
    }
    
    public void setBondStatus(BluetoothDevice device,int status)
    {
        if(device != null) {
            KwBLEDevice mKwBLEDevice = getDeviceByAddress(device.getAddress());
            if(mKwBLEDevice != null) {
                mKwBLEDevice.bondstatus = status;
            }
        }
    }
    
    
    public void cancalBondTimer(BluetoothDevice device) {
        if(device != null) {
            KwBLEDevice mKwBLEDevice = getDeviceByAddress(device.getAddress());
            if(mKwBLEDevice != null) {
                mKwBLEDevice.cancalBondTimer();
            }
        }
    }
    
    public void onConnectFailed(BluetoothDevice device) {
        if(device != null) {
            KwBLEDevice mKwBLEDevice = getDeviceByAddress(device.getAddress());
            if(mKwBLEDevice != null) {
                mKwBLEDevice.restoreStatus();
            }
        }
    }
    
    /**
     * Sends only to a GATT-connected device, except that a notify response of type
     * MSG_TYPE_RESP_NOTIFY is passed on regardless of the connection state.
     */
    public void sendMessage(byte[] data,int rc, int deviceid) {
        KwBLEDevice mKwBLEDevice = getDeviceById(deviceid);
        if(mKwBLEDevice == null)
        {
            LogUtils.i(TAG, "device is not have id:" + deviceid);
        }
        else
        {
            if(mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTED || rc == KwBLEUtils.MSG_TYPE_RESP_NOTIFY)
            {
                mKwBLEDevice.sendMessage(data, rc);
            }
        }
        
    }
   
    public void onRemoteResponse(int rc, int arg0, int device_id) {
        KwBLEDevice mKwBLEDevice = getDeviceById(device_id);
        if(mKwBLEDevice != null) {
            mKwBLEDevice.onRemoteResponse(rc, arg0);
        }
    }
    
    
    /**
     * Stores the sensor state on the device and passes it with the device's HID channel to the
     * native layer; ignored unless the device is GATT-connected.
     */
    public void remoteSensorsCtrl(int status, int dev_id) {
        KwBLEDevice mKwBLEDevice = getDeviceById(dev_id);
        if(mKwBLEDevice != null) {
            if(mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECTED) {
                mKwBLEDevice.SensorsStatus = status;
                int hidchannel = mKwBLEDevice.getHidchannel(dev_id);
                SdkJniImp._RemoteSensorsCtrl(status, hidchannel, dev_id);
            }
        }
    }
    
    
    /**
     * Sends state 0 for every GATT-connected device and leaves the others untouched.
     */
    public void closeAllRemoteSensors() {
        Iterator<KwBLEDevice> iter = mbtdevlist.iterator();
        while(iter.hasNext())
        {
            KwBLEDevice dev = iter.next();
            if(dev.gattconnectstatus == LocalBleDevice.GATT_CONNECTED) {
                dev.SensorsStatus = 0;
                int hidchannel = dev.getHidchannel(dev.device_id);
                SdkJniImp._RemoteSensorsCtrl(dev.SensorsStatus, hidchannel, dev.device_id);
            }else {
                continue;
            }
        }
    }
    
    
    
    public int getMouseResolution(int device_id) {
        KwBLEDevice mKwBLEDevice = getDeviceById(device_id);
        if(mKwBLEDevice != null) {
            return mKwBLEDevice.mouseresolution;
        }else {
            return 50;    //default mouse resolution
        }
    }
    
    /**
     * Reports the device's remote_num as its type, 0 for an unknown id.
     */
    public int getDeviceType(int device_id) {
        KwBLEDevice mKwBLEDevice = getDeviceById(device_id);
        if(mKwBLEDevice != null) {
            return mKwBLEDevice.remote_num;
        }else {
            return 0;
        }
    }
    
    public int getAudioSample(int device_id) {
        KwBLEDevice mKwBLEDevice = getDeviceById(device_id);
        if(mKwBLEDevice != null) {
            return mKwBLEDevice.AudioSample;
        }else {
            return 0;
        }
    }
    
    
    /**
     * True when some GATT-connected device has a lower id than the one given; since ids follow
     * registration order, with device 0 connected, id 1 gives true and id 0 gives false.
     */
    public boolean isP2Remote(int device_id) {
        boolean result = false;
        Iterator<KwBLEDevice> iter = mbtdevlist.iterator();
        while(iter.hasNext())
        {
            KwBLEDevice dev = iter.next();
            if(dev.gattconnectstatus == LocalBleDevice.GATT_CONNECTED) {
                if(dev.device_id<device_id){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    public void onRemoteVersion(int device_id,byte[] data) {
        KwBLEDevice mKwBLEDevice = getDeviceById(device_id);
        if(mKwBLEDevice != null) {
            mKwBLEDevice.setVersion(data);
        }
    }
    
    /**
     * Null for an unknown id or when no version has been stored.
     */
    public byte[] getRemoteVersion(int device_id) {
        KwBLEDevice mKwBLEDevice = getDeviceById(device_id);
        byte[] data = null;
        if(mKwBLEDevice != null) {
            data=mKwBLEDevice.getVersion();
        }
        return data;
    }
    
    
    public void cancalConnectTimer(BluetoothDevice device)
    {
        if(device != null) {
            KwBLEDevice mKwBLEDevice = getDeviceByAddress(device.getAddress());
            if(mKwBLEDevice != null) {
                mKwBLEDevice.cancalConnectTimer();
            }
        }
    }
    
    public void onDeviceStatus(KwBLEDevice device, int status)
    {
        mBluetoothLeService.onDeviceStatus(device, status);
    }
    
    /**
     * Closes every connection before stopping the data handler, then empties the list so the next
     * registered device starts again at id 0; the service is unbound only when a proxy is held.
     */
    public void exit()
    {
        closeAllConnect();
        if(mKwBLEDataHandler != null)
        {
            mKwBLEDataHandler.exited();
        }
        mbtdevlist.clear();
        if(mService != null)
            mContext.unbindService(conn);
    }
}
