/*
 * Holds the state of one USB device: an ID built from the low byte of the given number with bit
 * 0x80 set, a hex address derived from that ID, a sensors flag, an online/down status and a check
 * flag. The constructor calls setDeviceId so the ID and address start out matching, but setAddress
 * can later replace the address on its own.
 */
package com.belronor;

public class Kw24UsbDevice {
	
	final String name = "BelroNorDevice";	
	
	int belroNorID = 0xff;
	
	String kwAddress = String.format("%08x", belroNorID); 
	
	public static final int USB_DEVICE_CLASS_ID = 0x80;
	public static final int USB_DEVICE_ID_MASK = 0xff;
	
	public static final int USBDEVICE_STATUS_ON_LINE = 0x1;
	public static final int USBDEVICE_STATUS_DOWN = 0x2;
	
	public static final int JNI_24G_HIDRAW_DATA = 0x10;
	
	/** cfg dev/hidrawX use code;*/
	public static final int CFG_MODE_CHANAGE_SENSOR = 0x3;
	public static final int CFG_MODE_CHANAGE_KEY_MOUSE = 0x4;
	public static final int CFG_MODE_CHANAGE_DEFAULT = 0x05;
	
	boolean sensors = false;
	int UsbStatus = USBDEVICE_STATUS_DOWN;
	
	private boolean enableCheck = true;
	
	public Kw24UsbDevice(int device_id) {
		setDeviceId(device_id);
	}
	
	protected void setDeviceId(int id) {
		// Example: id 0x105 becomes 0x05 | 0x80 = 0x85, giving the address "00000085".
		belroNorID = (id & USB_DEVICE_ID_MASK) | USB_DEVICE_CLASS_ID;
		
		setAddress(String.format("%08x", belroNorID));
	}
	
	public int getDeviceId() {
		return belroNorID;
	}
	
	public void setAddress(String address) {
		if (address != null) {
			kwAddress = address;
		}
	}
	
	public String getName() {
		return name;
	}
	public String getAddress() {
		if (kwAddress == null) {
			kwAddress = String.format("%08x", belroNorID);
		}
		return kwAddress;
	}
	
	public boolean isBelroNorDevice(int device_id) {
		// Only the low byte is compared, so 0x185 matches an ID of 0x85.
		return ((device_id & USB_DEVICE_ID_MASK) == belroNorID);
	}
	
	public void sensorsCtrl(boolean flags) {
		sensors = flags;
	}
	
	public boolean isSensorsModel() {
		return sensors;
	}
	
	public int getStatus() {
		return UsbStatus;
	}
	
	public void updataStatus(int status) {
		// Any code other than ON_LINE, including unknown ones, is stored as DOWN.
		UsbStatus = (status == USBDEVICE_STATUS_ON_LINE) ? USBDEVICE_STATUS_ON_LINE : USBDEVICE_STATUS_DOWN;
	}

	public boolean isEnableCheck() {
		return enableCheck;
	}

	public void enbleCheck(boolean flags) {
		this.enableCheck = flags;
	}
}
