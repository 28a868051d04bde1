/*
 * Receives platform GATT events for one KwBLEDevice and runs the setup that follows link-up:
 * service discovery, picking a service row from KwBLEUtils.BLE_UUIDS, enabling notification
 * through a descriptor write, a notify handshake with the remote, and, on Lollipop and later, an
 * MTU request. Progress is written to the device's gattconnectstatus, which moves through
 * DISCOVERY_SERVICE, then EANBLE_NOTIFY, then CONNECT_CHECK, then CONNECTED. Setup steps run as
 * runnables on the shared KwBLEDataHandler, while timers and events use KwBleEvHandler. Incoming
 * notifications are tagged with the device id and passed to the data handler, and outgoing data
 * goes through the KwGattWriter made when the output characteristic is found. On disconnect,
 * resetGattconnect cancels pending work, and the cleanup and any reconnect run on the data
 * handler.
 */
package com.alviza.Ledev;

import java.util.List;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.obvabex.ledata.KwBLEData;
import com.obvabex.ledata.KwBLEDataHandler;
import com.obvabex.ledata.KwBLERunnable;
import com.obvabex.ledata.KwGattWriter;
import com.alviza.KwBleEvHandler;
import com.alviza.SdkJniImp;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class KwBLEGattCallback extends BluetoothGattCallback {
	private KwBLEDevice mKwBLEDevice = null;
	private KwGattWriter mKwGattWriter = null;
	/**
	 * Counts descriptor-write failures since the last success. When it passes 10, a Bluetooth
	 * restart is triggered.
	 */
	private int failetimes = 0;
	private KwBLEManager mKwBLEManager = null;
	private KwBLEDataHandler mKwBLEDataHandler = null;
	private KwBleEvHandler mKwBleEvHandler = null;
	/**
	 * Created once in the constructor and reused for every connection; init points them at the
	 * current gatt.
	 */
	private DiscoveryGattService mDiscoveryGattService = null;
	private WriteDescriptorRunable mWriteDescriptorRunable = null;
	private NotifyTimer mNotifyTimer = null;
	private RequestMtuTimer mRequestMtuTimer = null;
	
	public KwBLEGattCallback(KwBleEvHandler handler,KwBLEDevice mBtDevice,
			KwBLEManager kwblem) {
		mKwBleEvHandler = handler;
		mKwBLEDevice = mBtDevice;
		mKwBLEManager = kwblem;
		mKwBLEDataHandler = mKwBLEManager.getKwBLEDataHandler();
		mDiscoveryGattService = new DiscoveryGattService();
		mWriteDescriptorRunable = new WriteDescriptorRunable(this);
	}
	
	/**
	 * The old pass is stopped and dequeued before init, so two discovery passes never run
	 * together. The lock keeps concurrent callers from interleaving those steps.
	 */
	protected void discoverBLEServices(BluetoothGatt gatt){
		synchronized (mDiscoveryGattService) {
			mDiscoveryGattService.exit();
			mKwBLEDataHandler.removeRunnable(mDiscoveryGattService);
			mDiscoveryGattService.init(gatt);
			mKwBLEDataHandler.handleRunnable(mDiscoveryGattService);
		}
		
	}

	/**
	 * Afterwards the writer is null, so sendMessage must not run until selectGattCharacteristic
	 * builds a new one. The MTU timer is exited but its reference is kept.
	 */
	public void resetGattconnect() {
		if(mNotifyTimer != null){
			mKwBleEvHandler.removeCallbacks(mNotifyTimer);
		}
		mDiscoveryGattService.updataStatus(KwBLERunnable.CANCEL_STATUS);
		mKwBLEDataHandler.removeRunnable(mDiscoveryGattService);
		mWriteDescriptorRunable.cancelWriteDescriptor();
		mKwBLEDataHandler.removeRunnable(mWriteDescriptorRunable);
		if(mKwGattWriter != null){
			mKwBLEDataHandler.remove(mKwGattWriter);
			mKwGattWriter.clearTask();
			mKwGattWriter = null;
		}
		if(mRequestMtuTimer != null){
			mRequestMtuTimer.exit();
		}
		mKwBLEDevice.requestMtu_doing = false;
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		LogUtils.i("status "+status+" newState ="+newState);
		
		// Stores the handle from this event, so later calls use the gatt it belongs to.
		if(gatt != null){
			mKwBLEDevice.setBluetoothGatt(gatt);
		}

		// Any failure status counts as a disconnect, whatever newState is.
		if (status == BluetoothGatt.GATT_SUCCESS){
			if(newState == BluetoothProfile.STATE_CONNECTED){
				LogUtils.i("BLEGattConnect connected "+
						"AndroidSDKVersion = "+KwBLEUtils.getAndroidSDKVersion());
				
				// A repeated CONNECTED during setup is ignored so that discovery is not restarted.
				// From CONNECTING or DISCONNECTED, discovery begins.
				if(mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_DISCOVERY_SERVICE || 
						mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_EANBLE_NOTIFY ||
						mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECT_CHECK){
					LogUtils.v("onconnect:is connecting gatt ,gattconnectstatus "
							+mKwBLEDevice.gattconnectstatus);
				}else{
					mKwBLEDevice.gattconnectstatus = LocalBleDevice.GATT_DISCOVERY_SERVICE;
					discoverBLEServices(gatt);
				}
			}else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				onGattDisconnect();
			}
		}else{
			onGattDisconnect();
		}
	}
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) { 
		// Results are delivered only while a timer object exists.
		if(mRequestMtuTimer != null){
			mRequestMtuTimer.onMtuChanged(mtu, status);
		}
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		byte[] value = characteristic.getValue();
		KwBLEData mKwBLEData = new KwBLEData(mKwBLEDevice.getDeviceId(),value);
		mKwBLEDataHandler.handlerKwBLEData(mKwBLEData);
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		LogUtils.i("onServicesDiscovered status = " + status);
		
		// On failure, the discovery runnable is left in place.
		if(status != BluetoothGatt.GATT_SUCCESS){
			return;
		}
		boolean ret = false;
		mDiscoveryGattService.exit();
		mKwBLEDataHandler.removeRunnable(mDiscoveryGattService);
		// Each row is {service, notify characteristic, write characteristic}. The first row that
		// enables notification and finds the write characteristic wins.
		for (String[] uuids : KwBLEUtils.BLE_UUIDS) {
			ret = selectGattCharacteristic(uuids[0], uuids[1], uuids[2]);
			if(ret){
				break;
			}
		}
		if(!ret){
			LogUtils.v( "selectGattCharacteristic failed");
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			LogUtils.i("ble write message failed!");
		}
		// Every completion wakes the writer so its queue can advance; a failed write is only
		// logged.
		if(mKwGattWriter != null){
			mKwGattWriter.notifyGattWriteCallback();
		}
		else{
			LogUtils.v("KwGattWriter == null");
		}
		super.onCharacteristicWrite(gatt, characteristic, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		// The write runnable is told the result before the failure count is updated.
		mWriteDescriptorRunable.writeDescriptorCallback(status==BluetoothGatt.GATT_SUCCESS);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			LogUtils.i("enable notify success "+
					"remote_id("+mKwBLEDevice.getDeviceId()+") "+status);
			failetimes = 0;
		} else {
			failetimes ++ ;
			LogUtils.v("writer descriptor failed,write times("+failetimes+") "+
					"remote_id("+mKwBLEDevice.getDeviceId()+")");
			// too many failed descriptor writes: restart bluetooth
			if(failetimes > 10){
				// The counter is zeroed before posting, so the restart log shows 0.
				failetimes = 0 ;
				mWriteDescriptorRunable.cancelWriteDescriptor();
				mKwBleEvHandler.handlePostRunnable(new Runnable() {
					
					@Override
					public void run() {
						LogUtils.v("restartBluetooth() "+failetimes);
						mKwBLEManager.restartBluetooth();
					}
				}, 0);
			}
		}
	}

	/**
	 * Acts only once the descriptor write has finished. It sets CONNECT_CHECK and arms the 20 s
	 * notify timer once per round, using its status flag. onGattConnectSuccess removes that timer
	 * when the notify response arrives.
	 */
	public synchronized void startNotifyRemote(){
		if(mWriteDescriptorRunable.writeStatus == WriteDescriptorRunable.FINISH_WRITEDESCRIPTOR_STATUS){
			mKwBLEDevice.gattconnectstatus = LocalBleDevice.GATT_CONNECT_CHECK;
			if(mNotifyTimer == null){
				mNotifyTimer = new NotifyTimer(this);
			}
			if(!mNotifyTimer.status){
				mNotifyTimer.status = true;
				LogUtils.v("start notify timer");
				mKwBleEvHandler.handlePostRunnable(mNotifyTimer, 20000);
			}
			if(mKwGattWriter != null){
				mKwGattWriter.notifyRemote();
			}else{
				LogUtils.v("mKwGattWriter == null");
			}
		}
	}
	
	/**
	 * Returns true only if the service exists, the notify characteristic has NOTIFY and was
	 * enabled, and the write characteristic was found. A writer is registered whenever the write
	 * characteristic matches, even if the result is false. Example: if the notify characteristic
	 * lacks NOTIFY, the writer is added, false is returned and the next row is tried.
	 */
	public boolean selectGattCharacteristic(final String Suuid,
			String inuuid, String outuuid) {
		boolean ret = false;
		BluetoothGattCharacteristic Characteristictmp = null;
		BluetoothGattService gattService = mKwBLEDevice.getBleGattService(Suuid);
		if (gattService != null) {
			List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic Characteristic : characteristics) {
				if (Characteristic.getUuid().toString().equals(inuuid)) {// 选择notify特征值
					if ((Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						ret = setCharacteristicNotification(Characteristic, true);
					}
				}
			
				if (Characteristic.getUuid().toString().equals(outuuid)) {
					mKwGattWriter = new KwGattWriter(mKwBleEvHandler, Characteristic, 
							mKwBLEDevice.getBluetoothGatt(),this);
					Characteristictmp = Characteristic;
					mKwBLEDataHandler.addKwGattWriter(mKwGattWriter);
				}
			}
			if(Characteristictmp == null){
				LogUtils.v("not find out_Characteristic");
				ret = false;
			}
			return ret;
		} else 
		{LogUtils.i("not this BluetoothGattService");
		return false;
			
		}	
	}
	
	/**
	 * On success, the status becomes EANBLE_NOTIFY, the reconnect count is cleared, and the
	 * descriptor write is queued. Resetting the timer flag lets startNotifyRemote arm it again.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		boolean ret = false;
		if (!mKwBLEDevice.setCharacteristicNotification(characteristic, enabled)) {
			LogUtils.e("setCharacteristicNotification failed!");
		} else
		{
			if(mNotifyTimer != null){
				mNotifyTimer.status = false;//不启动通知状态
			}
			mKwBLEDevice.gattconnectstatus = LocalBleDevice.GATT_EANBLE_NOTIFY;
			mKwBLEDevice.repeatconnectgatt_failed_times = 0;
			mKwBLEDevice.setCharacteristic(characteristic);
			mWriteDescriptorRunable.init(mKwBLEDevice.getBluetoothGatt(),
					characteristic
					);
			mKwBLEDataHandler.handleRunnable(
					mWriteDescriptorRunable);
			LogUtils.i("setCharacteristicNotification");
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Data is always queued. The writer runs now only if no MTU request is pending.
	 */
	public void sendMessage(byte[] data,int event){
		mKwGattWriter.writeGattData(data, event);
		if(mKwBLEDevice.requestMtu_doing){
			LogUtils.v("requestMtu,pause writer");
		}else{
			mKwBLEDataHandler.handlerKwGattWriter();
		}
	}
	
	/**
	 * The notify response completes the connection and marks the device as checked. Every event
	 * also reaches the writer.
	 */
	public void onRemoteResponse(int event) {
		if(mKwGattWriter != null){
			if(event == KwBLEUtils.MSG_TYPE_RESP_NOTIFY){
				onGattConnectSuccess();
				mKwBLEDevice.checkPass();
			}
			mKwGattWriter.onRemoteResponse(event);
		}
		else{
			LogUtils.e("KwBLEGattCallback: mLeRemoteManager == null");
		}
	}
	/**
	 * The status guard makes this run once per connection. If the gatt is null on Lollipop or
	 * later, it returns early and the status stays unchanged. Otherwise sends pause while the MTU
	 * runnable is queued, and then CONNECTED is reported to the manager and the handler.
	 */
	public synchronized void onGattConnectSuccess() {
		if(mKwBLEDevice.gattconnectstatus != LocalBleDevice.GATT_CONNECTED){
			if(mNotifyTimer != null){
				mKwBleEvHandler.removeCallbacks(mNotifyTimer);
			}
			if(KwBLEUtils.getAndroidSDKVersion() >= Build.VERSION_CODES.LOLLIPOP){
				BluetoothGatt mBluetoothGatt = mKwBLEDevice.getBluetoothGatt();
				if(mBluetoothGatt == null){
					LogUtils.v("BluetoothGatt is null");
					return;
				}
				if(mRequestMtuTimer != null){
					mRequestMtuTimer.exit();
					mRequestMtuTimer = null;
				}
				mKwBLEDevice.requestMtu_doing = true;//mtu期间数据不发
				mRequestMtuTimer = new RequestMtuTimer(mBluetoothGatt, mKwBLEDevice);
				mKwBLEDataHandler.handleRunnable(mRequestMtuTimer);
			}else{
				mKwBLEDevice.requestMtu_doing = false;//数据正常发
			}
			mKwBLEDevice.gattconnectstatus = LocalBleDevice.GATT_CONNECTED;
			mKwBLEManager.onDeviceStatus(mKwBLEDevice, LocalBleDevice.GATT_CONNECTED);
			mKwBleEvHandler.handleMessage(
					LocalBleDevice.CONNECT_SUCCESS_EVENT, 0,0);
		}
	}
	
	/**
	 * Bluetooth is restarted on a failure report once times exceeds 6, that is, from the seventh
	 * attempt.
	 */
	public void notifysendstatus(boolean writestatus,final int event_type, int times){
		if(writestatus){
			LogUtils.i("BluetoothLeService", "notifysendstatus");
		}
		else{
			if(times > 6){
				mKwBLEManager.restartBluetooth();
			}
		}
	}
	/**
	 * The reset happens synchronously, while closing, refreshing and status cleanup are queued on
	 * the data handler.
	 */
	public synchronized void onGattDisconnect(){
		
		LogUtils.i("onGattDisconnect()");
		resetGattconnect();
		
		mKwBLEDataHandler.handleRunnable(new KwBLERunnable(){


			@Override
			public void run() {
				super.run();
				mKwBLEDevice.closeGatt();
				mKwBLEDevice.refresh();
				mKwBLEDevice.setVersion(null);
				boolean isExceptionDisconnect = false;
				// disconnected while still connecting, discovering services or enabling notify
				if(mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_CONNECT_CHECK || 
						mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_DISCOVERY_SERVICE ||
						mKwBLEDevice.gattconnectstatus == LocalBleDevice.GATT_EANBLE_NOTIFY){
					LogUtils.v("gatt disconnect exception");
					isExceptionDisconnect = true;
				}
				
				mKwBLEDevice.bondstatus = LocalBleDevice.START_STATUS;
				mKwBLEDevice.req_operationstatus = LocalBleDevice.START_STATUS;
				mKwBLEManager.onDeviceStatus(mKwBLEDevice, LocalBleDevice.GATT_DISCONNECTED);
				SdkJniImp._DeviceDisconnect(mKwBLEDevice.getDeviceId());
				mKwBLEDevice.gattconnectstatus = LocalBleDevice.GATT_DISCONNECTED;
				LogUtils.e("le_ble gatt disconnected");
				if(isExceptionDisconnect){
					if(!mKwBLEDevice.isAppDisconnectGatt()){
						onRepeatConnectGatt();
					}else{
						LogUtils.v("it's not app request to disconnect gatt");
					}
				}
			}});
		// This event is posted at once, without waiting for the queued cleanup.
		if(mKwBLEManager.isRequestconnect()){
			mKwBleEvHandler.handleMessage(
					LocalBleDevice.CONNECT_FAILED_EVENT, 0, 0);
		}else{
			mKwBleEvHandler.handleMessage(
					LocalBleDevice.GATT_DISCONNECTED, 0, 0);
		}
	}
	/**
	 * Reconnects only if the device passed the check or has a recognised name, and the manager
	 * still reports it as connected.
	 */
	public void onRepeatConnectGatt(){
		if(mKwBLEDevice.isCheckPass() ||
				KwBLEUtils.isKwBLEDevice(mKwBLEDevice.getName())){
			if(mKwBLEManager.isHaveConnnected(mKwBLEDevice.getDevice())){
				LogUtils.i("repeat requestConnectGatt");
				mKwBLEDevice.requestConnectGatt();
			}else{
				LogUtils.i("btdevice can not repeat connect,beacause it is disconnected");
			}
		}else{
			LogUtils.i("btdevice can not repeat connect");
		}
	}
	/**
	 * Defers onRepeatConnectGatt to the data handler instead of running it on the caller's thread.
	 */
	public void repeatConnectGatt() {
		LogUtils.i("handle repeatConnectGatt");
		mKwBLEDataHandler.handleRunnable(new KwBLERunnable(){
			@Override
			public void run() {
				super.run();
				onRepeatConnectGatt();
			}
	    	});
	}
	public KwBLEDevice getKwBLEDevice() {
		return mKwBLEDevice;
	}
}
