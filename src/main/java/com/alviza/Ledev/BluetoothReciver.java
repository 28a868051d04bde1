/*
 * Turns system Bluetooth broadcasts and two custom actions into calls on a KwBLEManager and into
 * messages posted to a Handler, which drive a connect flow. A device found while a connection is
 * requested is reported, and an ACL link to it stops scanning and starts bonding. A finished bond
 * is marked and reported, and an input-profile connection change for an LE device updates its
 * connect status. Adapter on/off changes carry out the manager's pending switch mode. Pairing
 * requests are confirmed automatically only for a device the manager already marks as bonding.
 */
package com.alviza.Ledev;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class BluetoothReciver extends BroadcastReceiver {

	private static final String TAG = "BluetoothLeService";
	/**
	 * This pairing-variant value is matched together with the platform's passkey-confirmation
	 * variant, and both lead to the same confirmation call.
	 */
	public static final int PAIRING_VARIANT_CONSENT = 3;
	
	/**
	 * Receives every event this receiver posts, so it must be non-null before any broadcast that
	 * posts a message arrives.
	 */
	private Handler mHandler = null;
	KwBLEManager mKwBLEManager = null;
	private int custom_id = -1;
	
	/**
	 * Neither argument is checked here; onReceive uses the manager in most branches and the
	 * handler whenever it posts.
	 */
	public BluetoothReciver(Handler svHanler, KwBLEManager mkwblemanager) {
		mHandler = svHanler;
		mKwBLEManager = mkwblemanager;
	}


	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// An intent without an action matches no branch, so it is dropped early; the branches
		// below are chosen by action string, and at most one runs.
		if (action == null)
			return;
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int actionState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				// Only the settled ON and OFF states act; the TURNING states and the ERROR
				// fallback for a missing extra do nothing.
				switch (actionState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_ON:
					// In discovery mode the off-then-on cycle ends here: the mode is cleared
					// before discovery starts, so later ON broadcasts don't start discovery again.
					if(mKwBLEManager.getBTSwitchMode() == BTSwitchManager.TURN_ONOFF_DISCOVERY) {
						mKwBLEManager.resetBTSwitchMode();
						mKwBLEManager.startBtDiscovery();
					}
					break;
				case BluetoothAdapter.STATE_OFF:
					// Any mode other than the two listed leaves the adapter off.
					switch(mKwBLEManager.getBTSwitchMode()) {
					case BTSwitchManager.TURN_ON_OFF:
						mKwBLEManager.resetBTSwitchMode();
						// fall through: the discovery mode is kept until the adapter is on again
					case BTSwitchManager.TURN_ONOFF_DISCOVERY:
						mKwBLEManager.openBluetooth();
						break;
					}
					break;
				}
				
			}
			else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				final String strPsw = "0000"; //字符串形式的密码
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(btDevice == null || btDevice.getName() == null) {
					Log.e("BluetoothLeService","ACTION_PAIRING_REQUEST btDevice == null");
					return;
				}
				int varient = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                        BluetoothDevice.ERROR);
				// only a pairing that the service itself started with this remote is confirmed
				KwBLEDevice bonding = mKwBLEManager.getDeviceByAddress(btDevice.getAddress());
				if(KwBLEUtils.isKwBLEDevice(btDevice.getName()) && bonding != null && bonding.bondstatus == LocalBleDevice.DEVICE_BONDING) {
					btDevice.setPin(strPsw.getBytes());
					btDevice.setPairingConfirmation(true);
					// The PIN and the confirmation are both set before the variant is examined, so
					// any variant, including the ERROR fallback, gets both; the switch then
					// repeats the call that matches the variant.
					switch(varient){
					case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
					case PAIRING_VARIANT_CONSENT:
						btDevice.setPairingConfirmation(true);
						break;
					case BluetoothDevice.PAIRING_VARIANT_PIN:
						btDevice.setPin(strPsw.getBytes());
						break;
					}
				}
			} 
			else if(KwBLEManager.FIND_REMOTE_ACTION.equals(action)) {
				// The two custom actions carry no device, so they are forwarded as events with a
				// null object.
				HandleMesg(LocalBleDevice.FIND_REMOTE_EVENT,null);
			}
			else if(KwBLEManager.REQUEST_CONNECT_ACTION.equals(action)) {
				HandleMesg(LocalBleDevice.RQUEST_CONNECT_EVENT,null);
			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (btDevice == null || btDevice.getName() == null) {
					Log.e("BluetoothLeService","ACTION FOUND btDevice == null");
					return;
				}
				// Devices of unknown type are skipped, so only devices of a known type reach the
				// name check.
				if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
					Log.i("BluetoothLeService","btDevice.getType() == DEVICE_TYPE_UNKNOWN");
					return;
				}
                
				if(KwBLEUtils.isKwBLEDevice(btDevice.getName())) {
					// Found devices are reported only while the manager has a connect request
					// outstanding.
					if (mKwBLEManager.isRequestconnect() == false) {
						Log.i("BluetoothLeService","has not request to connected");
						return;
					}
					HandleMesg(LocalBleDevice.DEVICE_FOUND, btDevice);
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
		                BluetoothDevice.ERROR);
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(btDevice == null || btDevice.getName() == null) {
					return;
				}
				LogUtils.i("BluetoothLeService","to be pairing.");
				if(KwBLEUtils.isKwBLEDevice(btDevice.getName())) {
					if (bondState == BluetoothDevice.BOND_NONE) {
						// 配对失败
						LogUtils.d("BluetoothLeService","to be pairing.  BOND_NONE");
						// The reset, the timer cancel and the new LE scan happen only while some
						// device is bonding, so a BOND_NONE with nothing in progress changes
						// nothing.
						if(mKwBLEManager.isHaveDeviceBonding() == false) {
							return;
						}
						mKwBLEManager.setBondStatus(btDevice, LocalBleDevice.START_STATUS);
						mKwBLEManager.cancalBondTimer(btDevice);/*cancel bond timer*/
						mKwBLEManager.scanLeDevice();
					} else if (bondState == BluetoothDevice.BOND_BONDING) {
						LogUtils.d("BluetoothLeService","to be pairing.  BOND_BONDING ");
					} else if (bondState == BluetoothDevice.BOND_BONDED) {
						LogUtils.d("BluetoothLeService","to be pairing.  BOND_BONDED");
						// A bond that finishes without an outstanding connect request is ignored;
						// otherwise the manager marks the device DEVICE_BONDED and the handler
						// gets the device under that same code.
						if (mKwBLEManager.isRequestconnect() == false) {
							Log.i("BluetoothLeService","BOND_BONDED");
							return;
						}
						mKwBLEManager.setBondStatus(btDevice, LocalBleDevice.DEVICE_BONDED);
						mHandler.sendMessage(mHandler.obtainMessage(LocalBleDevice.DEVICE_BONDED, btDevice));
					}
				}
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_CONNECTION_STATE,
						BluetoothAdapter.ERROR);
				// This branch only checks and logs; no status changes for any state value.
				LogUtils.i("BluetoothLeService","ACTION_CONNECTION_STATE_CHANGED state == " + state);
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (btDevice == null || btDevice.getName() == null || state == -1) {
					LogUtils.e("BluetoothLeService","btDevice == null ||btDevice.getName() == null");
					return;
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(btDevice == null || btDevice.getName() == null) {
					LogUtils.e("BluetoothLeService","btDevice.getName() == null");
					return;
				}
				// While a connect request is outstanding, an ACL link to an accepted device stops
				// the scan before createBond runs.
				if(KwBLEUtils.isKwBLEDevice(btDevice.getName())) {
					if (mKwBLEManager.isRequestconnect() == false) {
						return;
					}
					mKwBLEManager.stopScanBLE();
					mKwBLEManager.createBond(btDevice);
				}
					
			} else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED"
					.equals(action)) {
				// This action is matched by its literal string, and -1 is the fallback when the
				// intent has no state extra.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				LogUtils.i("BluetoothLeService","CONNECTION_STATE_CHANGED state= " + state);
				BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (btDevice == null) {
					LogUtils.e("BluetoothLeService","btDevice == null");
					return;
                }
				// The handling ends here if the device's GATT is already connected and the device
				// either has a name that is not accepted, or has no name but has an address; a
				// device with an accepted name skips this check.
				if (btDevice.getName() != null) {
					if(!KwBLEUtils.isKwBLEDevice(btDevice.getName())) {
						if (mKwBLEManager.getGattConnectStatus(btDevice) == LocalBleDevice.GATT_CONNECTED ) {
							LogUtils.e("BluetoothLeService","device is connected");
							return;
						}
					}
				}
				else {
					LogUtils.e("BluetoothLeService","btDevice.getName() == null");
					if(btDevice.getAddress() == null) {
						LogUtils.e("BluetoothLeService","btDevice.getAddress() == null");
						return;
					}
					
					if (mKwBLEManager.getGattConnectStatus(btDevice) == LocalBleDevice.GATT_CONNECTED ) {
						LogUtils.e("BluetoothLeService","device is connected");
						return;
					}
                }
				// Only LE devices update their connect status, and states other than CONNECTED and
				// DISCONNECTED, such as CONNECTING, do nothing.
				if(btDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                	LogUtils.v("device isn't ble");
					return;
				}
                else if (state == BluetoothProfile.STATE_CONNECTED) {
                	LogUtils.i("BluetoothLeService","connect  success");
                	mKwBLEManager.setConnectStatus(btDevice, LocalBleDevice.DEVICE_CONNECTED);
                	mHandler.sendMessage(mHandler.obtainMessage(LocalBleDevice.DEVICE_CONNECTED, btDevice));
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                	LogUtils.i("BluetoothLeService","connect  failed");
                	mKwBLEManager.setConnectStatus(btDevice, LocalBleDevice.DEVICE_DISCONNECT);
                	mKwBLEManager.onConnectFailed(btDevice);
					// After a disconnect, the failure event is posted only while a connect request
					// is outstanding; the status update and onConnectFailed happen either way.
					if(mKwBLEManager.isRequestconnect() == true)
						mHandler.sendMessage(mHandler.obtainMessage(LocalBleDevice.CONNECT_FAILED_EVENT,btDevice));
                }
			}
	}
	
	/**
	 * Posts a message whose what is the event code and whose obj is the device, which may be null,
	 * the same shape as the obtainMessage calls above.
	 */
	public void HandleMesg(int action , BluetoothDevice dev) {
		Message msg =  Message.obtain();
		msg.obj = dev;
		msg.what = action;
		mHandler.sendMessage(msg);
	}

}
