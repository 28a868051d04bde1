/*
 * Tests of how the SDK routes runtime callbacks to game-side listeners: key and sensor events,
 * sensor control, fingerprint messages, device lookup and touch data. Every test shares one
 * connected host and reaches the native-callback object through the service. Listeners append to a
 * single list, received, in call order, so the assertions read it by position.
 */
package com.alviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.os.Process;

import com.alviza.Ledev.KwBLEDevice;
import com.alviza.client.Client;
import com.alviza.client.ClientManager;
import com.alviza.interfaces.DHSensor;
import com.alviza.interfaces.DeputyRemoteListener;
import com.alviza.interfaces.FingerCallBack;
import com.alviza.interfaces.FingerPInterface;
import com.alviza.interfaces.RemoteInputListener;
import com.alviza.interfaces.TouchCallback;
import com.alviza.utils.FPDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SdkEventsTest {
	/**
	 * The host connects in the field initializer, so runtime below can take the service's callback
	 * object.
	 */
	private final SdkHost host = new SdkHost().connect();
	private final SdkJniImp runtime = host.service.getSdkJniImp();
	private final List<Object> received = new ArrayList<Object>();

	@After
	public void disconnect() {
		host.manager.disconnectServer();
	}

	@Test
	public void keysAndScaledSensorsReachTheGameAndA24GDeviceIsRegistered() throws Exception {
		host.manager.registerRemoteInputListener(new RemoteInputListener() {
			public void onKwSensorChanged(KwSensors event) { received.add(event); }
			public void onKwKeyEvent(KwKeyEvent event) { received.add(event); }
		});
		host.manager.registerDeputyRemoteListener(new DeputyRemoteListener() {
			public void onDHKSensors(DHSensor sensor) { received.add(sensor); }
		});
		// Arguments are key code 66, status 1 and device id 0.
		runtime.onKeyEvent(66, 1, 0);
		KwKeyEvent key = (KwKeyEvent) received.get(0);
		assertEquals(66, key.getKeyCode());
		assertEquals(1, key.getKeyCodeStatus());

		// Raw accelerometer units scale by 9.8 / 1000, so 1000 gives 9.8 and -500 gives -4.9. The
		// gyro raw value 100 becomes 10 degrees times 3.14 / 180. Id 0x81 (129) also registers
		// that device and reports status 1.
		runtime.onSensorsEvent(1000, 0, -500, 100, 0, 0, 0x81);
		KwSensors sensors = (KwSensors) received.get(1);
		assertArrayEquals(new float[] {9.8f, 0, -4.9f}, sensors.aValue, 1e-4f);
		assertEquals(10 * 3.14f / 180, sensors.gValue[0], 1e-6f);
		assertTrue(host.events.contains("status 129 1"));
		assertTrue(host.manager.checkRemoteOnline(0x81));

		// Id 0x82 goes to the deputy listener as a DHSensor instead. Its raw y value of 1000
		// scales to 9.8.
		runtime.onSensorsEvent(0, 1000, 0, 0, 0, 0, 0x82);
		DHSensor deputy = (DHSensor) received.get(2);
		assertEquals(0x82, deputy.getDeviceId());
		assertEquals(9.8f, deputy.aValue[1], 1e-4f);
	}

	@Test
	public void sensorControlIsKeptForTheClientAndThe24GDevice() throws Exception {
		// The registry field is private and spelled "clientManger", so reflection is used to reach
		// the game's own client record.
		Field field = BluetoothLeService.class.getDeclaredField("clientManger");
		field.setAccessible(true);
		Client client = ((ClientManager) field.get(host.service)).getTheClientBuffer(Process.myPid(), Process.myUid());
		// P2 sensor control acts on device 0x82, P1 on 0x81. Each call also sets the client's
		// upload flag.
		host.manager.sendP2SensorsCtrl(false);
		assertFalse(host.service.getBelroNorManager().getBelroNorDevice(0x82).isSensorsModel());
		assertFalse(client.isUpSensosData());
		host.manager.sendP1SensorsCtrl(true);
		assertTrue(host.service.getBelroNorManager().getBelroNorDevice(0x81).isSensorsModel());
		assertTrue(client.isUpSensosData());
		// Sensor control leaves a receiver registered for SENSORS_ACTION.
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(SdkBroadcastReceiver.SENSORS_ACTION)));
	}

	@Test
	public void fingerprintResultsReachTheGameOnlyAfterItsCommand() {
		FingerPInterface finger = host.manager.getFingerPInterface();
		finger.registerCallBack(new FingerCallBack() {
			public void onCommadStatus(int subcmd, int status, int templateid, int role) { received.add("status " + subcmd + " " + status + " " + templateid + " " + role); }
			public void onUserNum(int userNum) { received.add("users " + userNum); }
			public void onVersion(byte[] version) { received.add(new String(version)); }
			public void onUserFea(byte[] feature) { }
			public void onUsersId(byte[] ids) { }
		});
		// A result that no command asked for is dropped: the callback stays silent.
		runtime.onMessage(1, FingerPInterface.TYPE_TS1012_MSG_GET_VERSION, 0, null, "TS1012 v1".getBytes());
		assertTrue(received.isEmpty());
		finger.getVersion(0);
		runtime.onMessage(1, FingerPInterface.TYPE_TS1012_MSG_GET_VERSION, 0, null, "TS1012 v2".getBytes());
		// The user count comes from element 2 of the int array (5).
		runtime.onMessage(1, FingerPInterface.TYPE_TS1012_MSG_GET_USER_NUM, 0, new int[] {0, 0, 5}, null);
		assertEquals("[TS1012 v2, users 5]", received.toString());
		// Each status line is made of the command's subcmd (1 for register, 4 for delete), the
		// status, element 2 as template id 7 and element 3 as role. Role is 0 when the array has
		// no element 3.
		runtime.onMessage(1, FingerPInterface.TYPE_TS1012_MSG_USER_REGISTER_SIMPLE, 0, new int[] {0, 0, 7}, null);
		runtime.onMessage(1, FingerPInterface.TYPE_TS1012_MSG_DEL_USER, 0, new int[] {0, 0, 7, 2}, null);
		assertEquals("[TS1012 v2, users 5, status 1 0 7 0, status 4 0 7 2]", received.toString());
		assertEquals("Match the user", FPDescriptor.getCommadDescr(FPDescriptor.TYPE_MATCH_USER));
		assertEquals(" Timeout", FPDescriptor.getCommandStatusDescr(FingerPInterface.ACK_TIMEOUT));

		received.clear();
		// The proxy stands in for the service binder and records the message sub-type plus the
		// fourth argument of each call.
		finger.init((IBluetoothLeService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IBluetoothLeService.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				received.add(((IMessage) args[0]).getSubType() + " " + args[3]);
				return true;
			}
		}));
		assertTrue(finger.registerUser(17, 3, 0x82));
		assertTrue(finger.setBaudRate(115200, 0x82));
		// 0x82 prints as 130. registerUser is sent with sub-type 1 and setBaudRate with sub-type
		// 33.
		assertEquals("[1 130, 33 130]", received.toString());
	}

	@Test
	public void anotherAppGetsTheFingerprintResultItAskedFor() throws Exception {
		IBluetoothLeService binder = IBluetoothLeService.Stub.asInterface(host.service.onBind(null));
		ShadowBinder.setCallingPid(4242);
		// The listener is registered while the binder's calling pid is 4242, so it belongs to that
		// other app.
		binder.registerDeviceListener(new ILeEventListener(4242, Process.myUid(), new IEventListener.Stub() {
			public void onKeyEvent(KwKeyEvent event) { }
			public void onSensorsEvent(KwSensors event) { }
			public void onDeviceStatus(int status, int id, byte[] address, byte[] name) { }
			public void onBattary(int value, int id) { }
			public void onRequestConnect(int code) { }
			public void onDeviceVersion(int id, byte[] version) { }
			public void handleMessage(IMessage msg) { received.add(new String(msg.mbyteMsg)); }
		}));
		// The version request is made as pid 4242, so the result is owed to that app's listener.
		binder.handleMessage(new IMessage(1, FingerPInterface.TYPE_TS1012_MSG_GET_VERSION), 0, 0, 0);
		ShadowBinder.reset();
		// the game, registered first, did not ask
		runtime.onMessage(1, FingerPInterface.TYPE_TS1012_MSG_GET_VERSION, 0, null, "TS1012 v3".getBytes());
		assertEquals("[TS1012 v3]", received.toString());
	}

	@Test
	public void remotesAreFoundByTheirIds() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (int id = 1; id <= 2; id++) {
			BluetoothDevice remote = adapter.getRemoteDevice("00:11:22:33:44:0" + id);
			shadowOf(remote).setName("KMSWand-0" + id);
			// onDeviceStatus with status 1 registers each remote under its id (1 and 2).
			host.service.onDeviceStatus(new KwBLEDevice(host.service.getKwBLEManager(), id, remote, host.service), 1);
		}
		// A battery report for id 2 reaches the game tagged with that id.
		host.service.onBattary(80, 2);
		assertTrue(host.events.contains("battery 2 80"));
		// P1 and P2 map to the remotes with ids 1 and 2.
		assertEquals(1, host.manager.getP1Remote().getDeviceId());
		assertEquals(2, host.manager.getP2Remote().getDeviceId());
	}

	@Test
	public void touchDataReachesTheTouchCallback() {
		host.manager.registerTouchCallback(new TouchCallback() {
			public void onTuch(int pointNum, int[] x, int[] y) {
				received.add(pointNum);
				received.add(x);
				received.add(y);
			}
		});
		// For touch message type 24, byte 0 is the point count (2) and the next bytes are x
		// values, given in an array of length 3 whose last slot stays 0. The int array supplies y
		// values.
		runtime.onMessage(24, 0, 0, new int[] {300, 400}, new byte[] {2, 10, 20});
		assertEquals(2, received.get(0));
		assertArrayEquals(new int[] {10, 20, 0}, (int[]) received.get(1));
		assertArrayEquals(new int[] {300, 400}, (int[]) received.get(2));

		// the parcel form between processes
		IMessage sent = new IMessage(2, 0);
		sent.mIntMsg = new int[0];
		sent.mbyteMsg = new byte[] {1, 10};
		// Writing and reading back a parcel checks that mbyteMsg survives the trip between
		// processes.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertArrayEquals(sent.mbyteMsg, IMessage.CREATOR.createFromParcel(parcel).mbyteMsg);
	}
}
