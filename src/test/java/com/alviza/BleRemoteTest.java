/*
 * Robolectric tests of a BLE remote's whole path through the SDK. An SdkHost plays both the system
 * side and a game, and Robolectric shadows play the adapter, the devices and the GATT link.
 * connectRemote walks discovery, PIN pairing, bonding, the HID connection, GATT service discovery
 * and the runtime's ack, in that order. Each test then checks what the host recorded, device info,
 * audio framing or GATT writes. A fresh host is built per test, and @After releases its binding.
 */
package com.alviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.alviza.Ledev.KwBLEDevice;
import com.alviza.Ledev.KwBLEManager;
import com.alviza.interfaces.KwDevice;
import com.alviza.utils.KwBLEUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleRemoteTest {
	/**
	 * JUnit builds a new test instance per test, so every test gets its own host and service.
	 */
	private final SdkHost host = new SdkHost();
	/**
	 * Shadow settings such as enabled state and bonded devices are applied to this adapter.
	 */
	private final BluetoothAdapter adapter =
			((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

	@After
	public void disconnect() {
		// manager is only set once connect() has run, and every test here calls it first.
		host.manager.disconnectServer();
	}

	@Test
	public void aListedRemoteIsPairedAndConnectedAndAGattDisconnectIsReported() throws Exception {
		// connectRemote leaves device 0 paired, GATT-linked and acknowledged by the runtime.
		host.connect();
		BluetoothGatt gatt = connectRemote();
		assertTrue(host.events.contains("status 0 1"));
		assertTrue(host.events.contains("request 24"));
		assertTrue(host.manager.checkRemoteOnline(0));
		assertEquals("配对连接成功", ShadowToast.getTextOfLatestToast());

		// Dropping the GATT link should produce a second "status 0 2" event for device 0, on top
		// of the one already recorded.
		shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
		waitFor("status 0 2", 2);

		// a remote that the service is not pairing is not confirmed
		BluetoothDevice stranger = remote("00:11:22:33:44:99", "KMSWand-09");
		// The stranger's name matches the remote pattern, but it was never found during discovery,
		// so no PIN may be set for it.
		broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), stranger);
		assertNull(shadowOf(stranger).getPin());

		// sensors of a later remote that is still connected are closed too
		KwBLEManager ble = host.service.getKwBLEManager();
		// addBtDevice returns the new device's id, which getDeviceById turns back into the device
		// object.
		KwBLEDevice second = ble.getDeviceById(ble.addBtDevice(remote("00:11:22:33:44:88", "KMSWand-02")));
		// Both fields are forced so that closeAllRemoteSensors sees a connected device with
		// sensors on.
		second.gattconnectstatus = 1;
		second.SensorsStatus = 1;
		ble.closeAllRemoteSensors();
		assertEquals(0, second.SensorsStatus);
	}

	@Test
	public void aRemoteConnectedBeforeTheServiceStartsGetsItsGattLink() throws Exception {
		// Both devices are already bonded and HID-connected before the service starts. Only the
		// one whose name matches the remote pattern should get a GATT link.
		BluetoothDevice phone = remote("00:11:22:33:44:78", "Phone");
		BluetoothDevice remote = remote("00:11:22:33:44:77", "WEBOX-1");
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(phone, remote)));
		host.hid.states.put(phone.getAddress(), BluetoothProfile.STATE_CONNECTED);
		host.hid.states.put(remote.getAddress(), BluetoothProfile.STATE_CONNECTED);
		host.connect();
		// Polls for up to 10 s (100 × 100 ms), because the GATT connect happens off the test
		// thread.
		for (int i = 0; i < 100 && shadowOf(remote).getBluetoothGatts().isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, shadowOf(remote).getBluetoothGatts().size());
		assertTrue(shadowOf(phone).getBluetoothGatts().isEmpty());
	}

	@Test
	public void batteryVersionAndInfoOfTheConnectedRemote() throws Exception {
		host.connect();
		// With no remote connected, the manager reports a mouse resolution of 50.
		assertEquals(50, host.manager.getMouseResolution());
		connectRemote();
		SdkJniImp runtime = host.service.getSdkJniImp();
		// Each call is (kind, value, device id). Kind 17 gives battery 80, kind 5 gives mouse
		// resolution 64 and kind 18 gives device type 2, as the assertions below check.
		runtime.onRemoteResponse(17, 80, 0);
		runtime.onRemoteStrResponse("V1.2".getBytes(), KwBLEUtils.MSG_TYPE_REMOTEVERSION, 0);
		runtime.onRemoteResponse(5, 64, 0);
		runtime.onRemoteResponse(18, 2, 0);
		assertTrue(host.events.contains("battery 0 80"));
		assertTrue(host.events.contains("version 0 V1.2"));
		KwDevice device = host.manager.getKwDeviceById(0);
		assertEquals("V1.2", new String(device.getVersion()));
		assertEquals(64, device.getMouseResolution());
		assertEquals(2, device.getDeviceType());
	}

	@Test
	public void voiceFromTheRemoteIsReadIn60ByteFramesUntilItEnds() throws Exception {
		host.connect();
		connectRemote();
		KwDevice device = host.manager.getKwDeviceById(0);
		device.prepareAudio();
		// 80 frames of 60 bytes. Frame k is filled with k + 1, so the first frame ends in 1 and
		// the second starts with 2. The values 1 to 80 all fit in a byte.
		byte[] audio = new byte[80 * 60];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i / 60 + 1);
		host.service.getSdkJniImp().onUpAudioData(audio, 0);
		// readAudioData hands back one 60-byte frame per call, in arrival order.
		byte[] frame = device.readAudioData();
		assertEquals(60, frame.length);
		assertEquals(1, frame[59]);
		assertEquals(2, device.readAudioData()[0]);

		// After exitAudio, audio that arrives later is not queued, so the read returns null.
		device.exitAudio();
		host.service.getSdkJniImp().onUpAudioData(audio, 0);
		assertNull(device.readAudioData());
	}

	@Test
	public void whatTheRuntimeSendsIsWrittenToTheRemote() throws Exception {
		host.connect();
		BluetoothGatt gatt = connectRemote();
		byte[] command = {0x0b, 0x01, 0x32};
		host.service.getSdkJniImp().onCommMessage(command, 5, 0);
		// The write happens on another thread, so this polls up to 15 s for the GATT's latest
		// written bytes to equal the command.
		for (int i = 0; i < 150 && !Arrays.equals(command, shadowOf(gatt).getLatestWrittenBytes()); i++)
			Thread.sleep(100);
		assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());
	}

	/**
	 * setCreatedBond(true) makes createBond on the shadow device report success. The LE type and
	 * name let the SDK treat the device as a remote.
	 */
	private BluetoothDevice remote(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setCreatedBond(true);
		return device;
	}

	private void broadcast(Intent intent, BluetoothDevice device) {
		// Idling the main looper runs the receivers before the caller checks anything.
		host.app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		SdkHost.idle();
	}

	/**
	 * Polls up to 15 s, then asserts the exact count, so recording the event more times than
	 * expected also fails.
	 */
	private void waitFor(String event, int times) throws InterruptedException {
		for (int i = 0; i < 150 && Collections.frequency(host.events, event) < times; i++)
			Thread.sleep(100);
		assertEquals(times, Collections.frequency(host.events, event));
	}

	/* the system's, the remote's and the runtime's parts, from the connect request to the runtime's ack */
	private BluetoothGatt connectRemote() throws Exception {
		// requestConnect is expected to start discovery, and here the adapter is first marked
		// enabled.
		shadowOf(adapter).setEnabled(true);
		assertTrue(host.manager.requestConnect());
		SdkHost.idle();
		assertTrue(adapter.isDiscovering());

		// A found device named "Phone" must not be added to the device list.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND), remote("00:11:22:33:44:66", "Phone"));
		assertTrue(host.service.getKwBLEManager().getKwBLEDevices().isEmpty());
		BluetoothDevice remote = remote("00:11:22:33:44:55", "KMSWand-01");
		// A matching name should stop discovery and create device 0 with bondstatus 6.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND), remote);
		assertFalse(adapter.isDiscovering());
		assertEquals(6, host.service.getKwBLEManager().getDeviceById(0).bondstatus);
		broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), remote);
		// The SDK answers the PIN request with "0000".
		assertArrayEquals("0000".getBytes(), shadowOf(remote).getPin());

		// A bond-state broadcast alone is not enough: the shadow's own bond state must say bonded
		// as well. The SDK then asks the HID service to connect.
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED), remote);
		assertEquals(BluetoothProfile.STATE_CONNECTED, host.hid.getConnectionState(remote));
		// The HID connection broadcast is what leads the SDK to open the GATT link checked just
		// below.
		broadcast(new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED), remote);

		BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
		// The remote's service as BLE_UUIDS[0] lays it out: a notify characteristic at [1] and a
		// write characteristic at [2].
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(KwBLEUtils.BLE_UUIDS[0][0]),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(UUID.fromString(KwBLEUtils.BLE_UUIDS[0][1]),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// 00002902 is the standard Client Characteristic Configuration descriptor, which enabling
		// notifications writes to.
		in.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(in);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(KwBLEUtils.BLE_UUIDS[0][2]),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Without a discoverable service, service discovery on the shadow GATT would find nothing.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(in);
		shadowOf(gatt).notifyConnection(remote.getAddress());
		// services discovered and the notification enabled on the SDK's BLE thread
		for (int i = 0; i < 150 && host.service.getKwBLEManager().getGattConnectStatus(0) != 3; i++)
			Thread.sleep(100);
		// The value 3 is the GATT status the SDK reaches once service discovery and notification
		// setup have finished.
		assertEquals(3, host.service.getKwBLEManager().getGattConnectStatus(0));
		// The runtime's ack with kind 1. Idling delivers the events that follow it, such as
		// "request 24" and the toast.
		host.service.getSdkJniImp().onRemoteResponse(1, 0, 0);
		SdkHost.idle();
		return gatt;
	}
}
