/*
 * Holds the state and handles for one remote Bluetooth LE device: its BluetoothDevice, its
 * address, its GATT connection and one chosen characteristic, plus public integer status fields
 * that callers set from the constants below. Most methods forward to the stored BluetoothGatt and
 * return false or null when none is set, so setBluetoothGatt must be called before connecting,
 * discovery, notification or descriptor writes can act. setDevice ties the object to an address
 * and clears the check-pass flag when that address changes.
 */
package com.alviza.Ledev;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.alviza.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class LocalBleDevice {
	
	public int Battary_value;
	
	public static final int START_STATUS = 0;
	public static final int GATT_CONNECTED = 1;
	public static final int GATT_DISCONNECTED = 2;
	public static final int GATT_CONNECT_CHECK = 3;
	public static final int GATT_DISCOVERY_SERVICE = 4;
	public static final int DEVICE_BONDED = 5;
	public static final int DEVICE_BONDING = 6;
	public static final int DEVICE_CONNECTING = 7;
	public static final int BLUE_MODULE_CLOSE = 9;
	public static final int BLUE_MODULE_OPEN = 10;
	protected static final int HID_DISCONNECTED = 11;
	protected static final int HID_CONNCONNECTED = 12;
	public static final int SCAN_TIMER_OVER = 14;
	public static final int BOND_TIMER_OVER = 15;
	public static final int GATT_CONNECTING = 12;
	public static final int DEVICE_FOUND = 18;
	public static final int RQUEST_CONNECT_EVENT = 19;
	public static final int FIND_REMOTE_EVENT = 20;
	public static final int CONNECT_FAILED_EVENT = 23;
	public static final int CONNECT_SUCCESS_EVENT = 24;
	public static final int RQUEST_CONNECT_START = 25;
	public static final int GATT_EANBLE_NOTIFY = 26;
	public static final int CONNECT_TIMEOVER = 27;
	public static final int DEVICE_CONNECTED = 29;
	public static final int DEVICE_DISCONNECT = 30;
	
	public static final String DEVICE_STATUS_CHANGE_ACTION="com.alviza.aidl.obvabexBtServiceBroadcast";
	public static final String DEVICE_INFO_ACTION ="com.alviza.device.info";
	
	/**
	 * All three status fields start at START_STATUS (0); this class never changes them, so their
	 * values come from callers.
	 */
	public int connectstatus = START_STATUS;
	public int bondstatus = START_STATUS;
	public int gattconnectstatus = START_STATUS;
	
	public int req_operationstatus = START_STATUS;
	protected BluetoothDevice bledevice = null;
	
	
	private String address = " ";
	private BluetoothGatt mBluetoothGatt = null;
	BluetoothGattCharacteristic character = null;
	
	protected int device_id = -1;
	public int AudioSample=12;
	public int remote_num = 0;
	public LocalBleDevice(int dev_id){
		device_id = dev_id;
	}
	
	public String getName(){
		// Falls back to a fixed name until setDevice has stored a device.
		return bledevice != null ? bledevice.getName() : "KWSand";
	}
	
	public void setCharacteristic(BluetoothGattCharacteristic characteristic){
		character = characteristic;
	}
	
	public BluetoothGattCharacteristic getCharacteristic(){
		return character;
	}
	
	public void cancelNotifychar(){
		if(character != null && mBluetoothGatt != null ){
			// Writes the disable-notification value to every descriptor of the stored
			// characteristic, then turns off local notification for it; this does nothing unless
			// both the characteristic and the GATT are set.
			for(BluetoothGattDescriptor descriptor :character.getDescriptors()){
				byte[] val=BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				descriptor.setValue(val);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
			mBluetoothGatt.setCharacteristicNotification(character, false);
		}
	}
	
	public BluetoothDevice getDevice(){
		return bledevice;
	}
	
	public int getDeviceId(){
		return device_id;
	}
	
	public boolean isCreateBond(){
		// True only when a device is set and reports BOND_BONDED; a bond still in progress counts
		// as false.
		return bledevice != null && bledevice.getBondState() == BluetoothDevice.BOND_BONDED;
	}
	
	@SuppressLint("NewApi")
	public boolean createBond(){
		boolean retStatus = false;
		if(bledevice != null){
			// Sets a pin and pairing confirmation before starting the bond; without a device the
			// method returns false, otherwise it returns what createBond returns.
			bledevice.setPin(new byte[4]);
			bledevice.setPairingConfirmation(true); 
			retStatus = bledevice.createBond();
		}
		return retStatus;
	}
	
	public String getAddress(){
		// address starts as a single space, and setDevice copies dev.getAddress() into it, which
		// may be null; the fixed fallback is returned only in that case.
		return address != null ? address : "00-20-16-04-05";
	}
	
	public void setDevice(BluetoothDevice dev){
		if(dev != null){
			this.bledevice = dev;
			// The check-pass flag belongs to one address: when a different address replaces the
			// stored one (compared ignoring case), the flag resets. On the first call address is "
			// ", so any real address differs and the flag is reset.
			if(address != null && 
					dev.getAddress() != null && !address.equalsIgnoreCase(dev.getAddress())){
				LogUtils.v("reset device status setDevice");
				this.isHaveCheckPass = false;
			}
			address = dev.getAddress();
		}
	}
	
	
	/**
	 * Set only by checkPass and cleared only by setDevice when the address changes.
	 */
	private boolean isHaveCheckPass = false;
	public boolean isCheckPass(){
			return isHaveCheckPass;
	}
	public void checkPass(){
		isHaveCheckPass = true;
	}
	
    public void setBluetoothGatt(BluetoothGatt gatt){
    	mBluetoothGatt = gatt;
    }
    
    public BluetoothGatt getBluetoothGatt(){
    	return mBluetoothGatt;
    }
    
    public boolean connectBluethgatt(){
    	return mBluetoothGatt == null ? false : mBluetoothGatt.connect();
    }
    
    public void closeGatt(){
    	if(mBluetoothGatt != null){
    		LogUtils.i("mBluetoothGatt.closeGatt");
    		// close releases the GATT, but the reference stays stored until setBluetoothGatt
    		// replaces it.
    		mBluetoothGatt.close();
    	}
    }
    
    public void gattDisconnect(){
    	if(mBluetoothGatt != null){
    		LogUtils.i("mBluetoothGatt.gattDisconnect");
    		mBluetoothGatt.disconnect();
    	}
    }
    
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor){
    	return mBluetoothGatt != null ? mBluetoothGatt.writeDescriptor(descriptor) : false;
    }
    
    public BluetoothGattService getBleGattService(String Suuid){
    	// When a GATT is set, a malformed UUID string makes UUID.fromString throw
    	// IllegalArgumentException.
    	return mBluetoothGatt != null ? mBluetoothGatt.getService(UUID.fromString(Suuid)) : null ;
    }
    
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enable){
    	return mBluetoothGatt != null ? mBluetoothGatt.setCharacteristicNotification(characteristic,enable) : false ;
    }
    
    public boolean setCharacteristicNotification(boolean enable){
    	return (mBluetoothGatt != null && character != null) ? 
    			mBluetoothGatt.setCharacteristicNotification(character,enable) : false ;
    }
    
    /**
     * 刷新BLE·Gatt数据函数
     */
    public void refresh(){
    	if(mBluetoothGatt != null){
    		Method refreshmethod=null;
    		Class btgattclass=mBluetoothGatt.getClass();
    		try {
    			// Looks up a public no-argument method named refresh on the runtime GATT class and
    			// invokes it; if the lookup or the call fails, the stack trace is printed and the
    			// method returns normally.
    			refreshmethod = btgattclass.getMethod("refresh");
    			try {
    				refreshmethod.invoke(mBluetoothGatt);
    			} catch (IllegalAccessException
    					| IllegalArgumentException
    					| InvocationTargetException e) {
    				e.printStackTrace();
    			}
    		} catch (NoSuchMethodException e) {
    			e.printStackTrace();
    		}  
    	}
    }
    
    public boolean discoveryService(){
    	// Only reports whether discovery was started; the discovered services arrive later through
    	// the GATT callback.
    	return mBluetoothGatt == null ? false : mBluetoothGatt.discoverServices();
    }
	


}
