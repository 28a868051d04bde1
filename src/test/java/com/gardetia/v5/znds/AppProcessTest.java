/*
 * Checks that the main process relays a payment request through the application's receiver, which
 * logs the goods id. It then checks that onCreate, when run under the service process name,
 * registers no further receivers.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppProcessTest {

	@Test
	public void mainProcessStartsThePaymentRelayAndTheServiceProcessStartsNothing() {
		GardetiaApplication app = (GardetiaApplication) RuntimeEnvironment.getApplication();
		new JPaymentManager(app).SendRequestPayBroadCast("o1", "u1", "Gold", "100 gold", "cb", "6.00", "G42", "paying");
		shadowOf(Looper.getMainLooper()).idle();
		boolean relayed = false;
		// Looks for the exact log line the relay writes with goods id G42.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GardetiaApplication"))
			relayed |= item.msg.equals("GardetiaApplication RequestPayment goodsid=G42");
		assertTrue(relayed);

		int receivers = shadowOf(app).getRegisteredReceivers().size();
		// Lists the current pid under the service's process name, so the application takes that
		// branch in onCreate.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
				new RunningAppProcessInfo("com.alviza.BluetoothLeService", Process.myPid(), null)));
		app.onCreate();
		// An unchanged receiver count shows that the service process started nothing.
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}
}
