/*
 * Represents one remote BLE device and drives its connection lifecycle: a HID-level connect
 * through the manager, bonding, and a GATT connect tracked in the inherited gattconnectstatus.
 * Each request sets a status and posts a timeout runnable on the event handler (6 s connect, 4 s
 * GATT, 15 s bond) before making the platform call, and the cancel methods remove those timers.
 * GATT events and outgoing writes go through one KwBLEGattCallback built in the constructor, which
 * calls back into this object for reconnects. onRemoteResponse dispatches replies from the remote:
 * it updates fields, notifies the service or native layer, or hands unhandled types to the
 * callback.
 */
package com.alviza.Ledev;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.alviza.BluetoothLeService;
import com.alviza.KwBleEvHandler;
import com.alviza.SdkJniImp;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class KwBLEDevice extends LocalBleDevice{
	/**
	 * 1000*15 = 15000 ms, used as the delay of the bond timer in createBond.
	 */
	public static final int BONDTIMEOVER = 1000*15;
	
	/**
	 * Connect timer delay in requestConnect. The GATT timer in requestConnectGatt uses the next
	 * constant.
	 */
	public static final int CONN_TIMEOVER = 6000;
	public static final int CONN_GATT_TIMEOVER = 4000;
	private boolean isenablecheck = false;
	private ConnectGattTimer mConGattTimer = null;
	private BondTimer bondtimer = null;
	private ConnectTimer mConnectTimer = null;
	private KwBleEvHandler mKwBleEvHandler = null;
	private KwBLEManager mkwblemanager = null;
	private KwBLEGattCallback mKwBLEGattCallback = null;
	/**
	 * A value of 1 on a P2 remote routes keys to channel 0 in getHidchannel, and it is also passed
	 * to _RespActive. remote_sensorsStatus is kept apart and holds what the remote reports.
	 */
	public int SensorsStatus = 0;
	public int remote_sensorsStatus = 0;
	/**
	 * Starts at 50 and is overwritten by the arg of each active response.
	 */
	public int mouseresolution = 50;
	private byte[] remoteVersion = null;
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Set by appCloseGattConnect and cleared by requestConnectGatt. The callback reads it on
	 * disconnect and skips the automatic reconnect while it is set.
	 */
	boolean isAppGattdisconnect = false;
	/**
	 * Incremented for each reconnect scheduled by appCloseGattConnect. The callback resets it to 0
	 * once notification setup succeeds.
	 */
	public int repeatconnectgatt_failed_times = 0;
	boolean passthroughkey = false;
	/**
	 * While true, the callback queues outgoing data but does not trigger the writer.
	 */
	public boolean requestMtu_doing = false;
	
	/**
	 * The service must be non-null, because the event handler is taken from it, and the callback
	 * shares that handler and the manager.
	 */
	public KwBLEDevice(KwBLEManager mkwm, int dev_id,
			BluetoothDevice btdev,BluetoothLeService service) {
		super(dev_id);
		mBluetoothLeService = service;
		mKwBleEvHandler = mBluetoothLeService.getBLeMhandler();
		mkwblemanager = mkwm;
		setDevice(btdev);
		mKwBLEGattCallback = new KwBLEGattCallback(
				mKwBleEvHandler, this, mkwblemanager);
	}
	public void passThroughKeyCtrl(boolean flags){
		passthroughkey = flags;//设置按键通过透传方式发送，
	}
	public boolean isAppDisconnectGatt() {
		return isAppGattdisconnect;
	}

	/**
	 * The flag makes repeated calls no-ops until requestConnectGatt clears it. After the link
	 * closes, a reconnect is always scheduled unless repeatconn is false and the failure count has
	 * reached 10.
	 */
	public synchronized void appCloseGattConnect(boolean repeatconn) {
		if(!isAppGattdisconnect){
			isAppGattdisconnect = true;//应用层断开连接
			// Cancels pending discovery, descriptor write, writer and MTU work before the link is
			// closed.
			mKwBLEGattCallback.resetGattconnect();
			gattDisconnect();//断开gatt
			int time = 0;
			// wait up to about one second for the gatt link to leave the connected/connecting states
			while(gattconnectstatus == GATT_CONNECTED || 
					gattconnectstatus == GATT_CONNECT_CHECK ||
					gattconnectstatus == GATT_DISCOVERY_SERVICE ||
					gattconnectstatus == GATT_EANBLE_NOTIFY){
				KwBLEUtils.dealay(10);
				time++;
				if(time > 100){
					LogUtils.v("closeGattConnect time out");
					gattconnectstatus = GATT_DISCONNECTED;
					break;
				}
			}
			LogUtils.i("appCloseGattConnect exited "+gattconnectstatus+" "+time+
					" "+repeatconnectgatt_failed_times);
			
			// Example: with repeatconn false and 9 failures, the count becomes 10 and a reconnect
			// is queued; on the next such call, 10 >= 10 and the method returns.
			if(!repeatconn && repeatconnectgatt_failed_times >= 10){
				return;
			}
			KwBLEUtils.dealay(2);
			repeatconnectgatt_failed_times++;
			mKwBLEGattCallback.repeatConnectGatt();
			return;
		}else{
			LogUtils.v("app closeGattConnecting");
		}
	}

	
	/**
	 * Only a timer that has not fired yet is removed and dropped; an expired reference is kept.
	 */
	public synchronized void cancelGattTimer() {
		if(mConGattTimer != null && !mConGattTimer.isTimeOver()){
			mKwBleEvHandler.cancalTimer(mConGattTimer);
			mConGattTimer = null;
		}
		
	}
	
	/**
	 * Returns false when there is no device, when the device is already connected, or when it is
	 * in one of the three setup states. CONNECTING and DISCONNECTED allow a retry. The 4 s timer
	 * is posted before connectGatt runs with autoConnect false, and the result is true only when a
	 * handle comes back; that handle is stored for the callback's later use.
	 */
	public synchronized boolean requestConnectGatt(){
		boolean result = false;
		if(bledevice == null){
			LogUtils.e("connectgatt bledevice == null");
			return false;
		}
		if(gattconnectstatus == GATT_CONNECTED){
			LogUtils.e("gatt connected>>>>>>>>>>>>>");
			return false;
		}
		if(gattconnectstatus == GATT_CONNECT_CHECK || 
				gattconnectstatus == GATT_DISCOVERY_SERVICE ||
				gattconnectstatus == GATT_EANBLE_NOTIFY){
			LogUtils.e("gatt is connecting Service "+gattconnectstatus);
			return false;
		}
		cancelGattTimer();
		isAppGattdisconnect = false;
		gattconnectstatus = GATT_CONNECTING;
		mConGattTimer = new ConnectGattTimer(
				mKwBleEvHandler, this, mkwblemanager);
		mKwBleEvHandler.handlepostDelayed(mConGattTimer,CONN_GATT_TIMEOVER);
		
		
		LogUtils.v("connect gatt server "+isCheckPass());
			if (mKwBLEGattCallback == null) {
				LogUtils.e("mKwBLEGattCallback == null");
				return false;
			}
			BluetoothGatt btgatt = null;
			btgatt = bledevice.connectGatt(mBluetoothLeService.getApplicationContext(),
						false, mKwBLEGattCallback);
			
			if (btgatt != null){
				this.setBluetoothGatt(btgatt);
				KwBLEUtils.dealay(100);
				result = true;
			} else {
				LogUtils.e("bledevice.connectGatt return null");
				result = false;
			}
		return result;
	}
	
	@Override
	public synchronized boolean createBond(){
		boolean result = false;
		LogUtils.i("binding  device "+getAddress());
		if(bondtimer != null && bondtimer.mBLEDevice != null && bondtimer.startTimer){
			LogUtils.e("binding  device");
			return false;
		}

			this.bondstatus = DEVICE_BONDING;
			bondtimer = new BondTimer(
					mKwBleEvHandler, this,mkwblemanager);
			bondtimer.startTimer = true;
			mKwBleEvHandler.handlepostDelayed(
					bondtimer, BONDTIMEOVER);
		BluetoothDevice btdevice = getDevice();
		if(btdevice != null && btdevice.getBondState() == BluetoothDevice.BOND_BONDED){
			mkwblemanager.removeBond(btdevice);
		}
		else{
			result = super.createBond();
		}
		return result;
	}

	

	/**
	 * Clearing startTimer lets createBond run again, even if the timer was never posted.
	 */
	public synchronized void cancalBondTimer() {
		if(bondtimer != null){
			if(bondtimer.startTimer){
				mKwBleEvHandler.cancalTimer(bondtimer);
			}
			bondtimer.startTimer = false;
		}
	}
	/**
	 * Unlike the cancel inside requestConnect, this keeps the timer reference.
	 */
	public void cancalConnectTimer() {
		if(mConnectTimer != null && !mConnectTimer.isTimeOver()){
			mKwBleEvHandler.cancalTimer(mConnectTimer);
		}
	}

	/**
	 * When both the HID status and the manager show the device as connected, no new connect
	 * starts: either GATT is reconnected or CONNECT_SUCCESS_EVENT is posted at once. Otherwise any
	 * pending timer is replaced and a 6 s timer is armed. If the manager refuses, the status
	 * returns to START_STATUS and CONNECT_FAILED_EVENT with CONNECT_TIMEOVER is posted.
	 */
	public synchronized boolean requestConnect() {
		boolean result = true;
		if(connectstatus == HID_CONNCONNECTED
				&& mkwblemanager.isHaveConnnected(getDevice())){
			LogUtils.i("request connectstatus == HID_CONNCONNECTED "+
					" gattconnectstatus = "+gattconnectstatus);
			if(gattconnectstatus != GATT_CONNECTED){
				result = requestConnectGatt();
			}
			else{
				mKwBleEvHandler.handleMessage(
						CONNECT_SUCCESS_EVENT, connectstatus,0);
			}
			return result;
		}
		
		if(mConnectTimer != null && !mConnectTimer.isTimeOver()){
			mKwBleEvHandler.cancalTimer(mConnectTimer);
			mConnectTimer = null;
		}

		connectstatus = DEVICE_CONNECTING;
		mConnectTimer = new ConnectTimer(
				mKwBleEvHandler, this, mkwblemanager);
		mKwBleEvHandler.handlepostDelayed(mConnectTimer, CONN_TIMEOVER);
		if(mkwblemanager.startConnect(bledevice)){
			LogUtils.i("request connect success!");
		}else {
			connectstatus = START_STATUS;
			mKwBleEvHandler.handleMessage(
					CONNECT_FAILED_EVENT, CONNECT_TIMEOVER,0);
			result = false;
		}
		return result;
	}
	public void enableCheck(){
		isenablecheck = true;
	}
	public void disableCheck(){
		isenablecheck = false;
	}
	public boolean isEnableCheck(){
		return isenablecheck;
	}
	
	/**
	 * gattconnectstatus is not reset here.
	 */
	public void restoreStatus(){
		this.connectstatus = START_STATUS;
		this.bondstatus = START_STATUS;
		this.req_operationstatus = START_STATUS;
	}
	
	/**
	 * Active responses are sent without logging. The callback must still exist, so this must not
	 * be called after free.
	 */
	public void sendMessage(byte[] data,int event){
		if(event != KwBLEUtils.MSG_TYPE_RESP_ACTIVE){
			LogUtils.i("sendMessage handle = "+event);
		}
		mKwBLEGattCallback.sendMessage(data,event);
	}
	/**
	 * Setting null clears the version without notifying the service, which is what the disconnect
	 * cleanup relies on.
	 */
	public void setVersion(byte[] version){
		remoteVersion = version;
		if(remoteVersion != null){
			mBluetoothLeService.onDeviceVersion(remoteVersion, device_id);
		}
	}
	/**
	 * Any later path that reaches the callback, such as sendMessage, appCloseGattConnect or the
	 * default case of onRemoteResponse, needs it, so those must not follow this call.
	 */
	public void free(){
		mKwBLEGattCallback = null;
	}
	public byte[] getVersion(){
		return remoteVersion;
	}
	/**
	 * Returns 0 in pass-through mode, for a P2 remote with SensorsStatus 1, or when native uinput
	 * is open; otherwise it returns 1. The parameter shadows the inherited device_id.
	 */
	public int getHidchannel(int device_id) {
		int keychannel = 0;
		if(passthroughkey){
			keychannel = 0;
		}else{
			if(mkwblemanager.isP2Remote(device_id) && SensorsStatus == 1){
				keychannel = 0;
			}
			else if(SdkJniImp._GetOpenUinputSatus(device_id)){
				keychannel = 0;
			}else{
				keychannel = 1;
			}
		}
		return keychannel;
	}
	
	public void onRemoteResponse(int msg,int arg) {
		switch (msg) {
		case KwBLEUtils.MSG_TYPE_RESP_MIC:
		case KwBLEUtils.MSG_TYPE_RESP_IR_REQ:
		case KwBLEUtils.MSG_TYPE_RESP_IR_DOWN_SUC:
			break;

		// The channel is chosen as in getHidchannel but without the P2 check.
		case KwBLEUtils.MSG_TYPE_RESP_ACTIVE:
			mouseresolution = arg;
			int hidchannel = 0;
			if(passthroughkey){
				hidchannel = 0;
			}else {
				hidchannel = SdkJniImp._GetOpenUinputSatus(device_id)?0:1;
			}
			SdkJniImp._RespActive(hidchannel,SensorsStatus,device_id);
			break;
			
		case KwBLEUtils.MSG_TYPE_AUDIO_SAMPLE:
			AudioSample = arg;
			// Example: 8 selects the 8K rate, while any other value, including 0 or 16, selects
			// 12K.
			switch(AudioSample){
			
			case 8:
				SdkJniImp._SetAudioFreq(KwBLEUtils.AUDIO_8K_SAMPLE,device_id);
				break;
				
			default:
				SdkJniImp._SetAudioFreq(KwBLEUtils.AUDIO_12K_SAMPLE,device_id);
			}
			break;
			
			case KwBLEUtils.MSG_TYPE_BATTARY_VALUE:
				
				LogUtils.i("battary_value:"+arg);
				Battary_value = arg;
				mBluetoothLeService.onBattary(Battary_value,device_id);
				break;
			case KwBLEUtils.MSG_TYPE_REMOTE_TYPE:
				remote_num = arg;
				break;
				
			case KwBLEUtils.MSG_TYPE_SENSORS_STATUS:
				remote_sensorsStatus = arg;
				break;
				
			// Unlisted types, such as the notify response that completes the connection, go to the
			// callback.
			default:
				mKwBLEGattCallback.onRemoteResponse(msg);
				break;
		}
	}
}
