/*
 * Drives the dongle path end to end under Robolectric. SDK runtime messages report a remote's
 * status to the connected client. A fake USB HID dongle is then attached and given permission
 * through broadcasts, and a runtime write message must reach the device's USB connection.
 */
package com.lanvovel.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.alviza.SdkHost;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbDongleTest {

	@Test
	public void dongleStatusPermissionAndWritesFromTheRuntime() throws Exception {
		SdkHost host = new SdkHost().connect();
		// Message 23 reports a status: id 0x81 with value 1 shows up in the client's events as
		// "status 129 1" and makes checkRemoteOnline true.
		host.service.getSdkJniImp().onMessage(23, 1, 0x81, null, null);
		assertTrue(host.events.contains("status 129 1"));
		assertTrue(host.manager.checkRemoteOnline(0x81));
		// an id without the 2.4G class bit names the same device with the bit
		host.service.getSdkJniImp().onMessage(23, 1, 3, null, null);
		// 131 is 3 with bit 0x80 set.
		assertTrue(host.events.contains("status 131 1"));

		// An interrupt IN endpoint at 0x81 and an OUT endpoint at 0x01, both with 32-byte packets,
		// on an interface of USB class 3 (HID).
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1);
		UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
		hid.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
		config.setInterfaces(new Parcelable[] {hid});
		UsbDevice dongle = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0482, 0x5738, 0, 0, 0, "kw", "dongle", "1",
				new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String pkg) { return "1"; }
				});
		// Registers the dongle with the shadow UsbManager with permission already granted.
		shadowOf((UsbManager) host.service.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dongle, true);

		host.app.sendBroadcast(new Intent(BelroNorSeriallib.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, dongle));
		host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dongle));
		SdkHost.idle();
		assertTrue(host.events.contains("usb true"));
		BelroNorDevice device = BelroNorSeriallib.getInstance(host.app).mBelroNorDevice;
		assertEquals(BelroNorDevice.USB_DEVICE_ATTACHED, device.getUsbDeviceStatus());

		byte[] payload = {0x5a, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
		// Message 28 hands the runtime's payload to the dongle for writing.
		host.service.getSdkJniImp().onMessage(28, 0, 0, null, payload);
		// The connection field is private, so reflection fetches it to read what was written
		// through its shadow.
		Field field = BelroNorDevice.class.getDeclaredField("mUsbDeviceConnection");
		field.setAccessible(true);
		InputStream sent = shadowOf((UsbDeviceConnection) field.get(device)).getOutgoingDataStream();
		// the shadow connection also records the read thread's transfers: look for the payload among them
		byte[] window = new byte[payload.length];
		long deadline = System.currentTimeMillis() + 10000;
		while (!Arrays.equals(payload, window) && System.currentTimeMillis() < deadline) {
			// Slides an 8-byte window one byte at a time over the outgoing stream until it equals
			// the payload or ten seconds pass. A read of -1 becomes byte 0xFF.
			System.arraycopy(window, 1, window, 0, window.length - 1);
			window[window.length - 1] = (byte) sent.read();
		}
		assertTrue(Arrays.equals(payload, window));
	}
}
