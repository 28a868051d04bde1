/*
 * Checks the payment relay. Orders sent as request and reply broadcasts reach the listener's
 * matching method with all eight fields intact, once the receiver's server is started. After
 * StopServer, later broadcasts are no longer delivered.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentRelayTest {
	/**
	 * Requests and replies are collected separately to show each broadcast reaches only its own
	 * callback.
	 */
	private final List<JPaymentManager.JPaymentOrder> requests = new ArrayList<JPaymentManager.JPaymentOrder>();
	private final List<JPaymentManager.JPaymentOrder> replies = new ArrayList<JPaymentManager.JPaymentOrder>();

	@Test
	public void ordersReachTheListenerWithAllFieldsUntilTheServerStops() {
		JPaymentManager mgr = new JPaymentManager(RuntimeEnvironment.getApplication());
		JPaymentManager.JPaymentReceiver receiver = mgr.GetPaymentReceiver(new JPaymentManager.JPaymentListener() {
			public void onRequestPayment(JPaymentManager.JPaymentOrder data) { requests.add(data); }
			public void onReplyPayment(JPaymentManager.JPaymentOrder data) { replies.add(data); }
		});
		// The receiver only listens after StartServer, so it must run before any broadcast is
		// sent.
		receiver.StartServer();
		mgr.SendRequestPayBroadCast("o1", "u1", "Gold", "100 gold", "http://cb", "6.00", "G1", "paying");
		mgr.SendReplyPayBroadCast("o2", "u2", "Gems", "5 gems", "http://cb2", "1.00", "G2", "paid");
		// The broadcasts are delivered when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertOrder(requests.get(0), "o1", "u1", "Gold", "100 gold", "http://cb", "6.00", "G1", "paying");
		assertOrder(replies.get(0), "o2", "u2", "Gems", "5 gems", "http://cb2", "1.00", "G2", "paid");

		receiver.StopServer();
		mgr.SendRequestPayBroadCast("o3", "u3", "Gold", "", "", "1", "G3", "");
		shadowOf(Looper.getMainLooper()).idle();
		// Still one request: the order sent after StopServer was not delivered.
		assertEquals(1, requests.size());
	}

	/**
	 * The fields are given in send order: order id, user id, item name, description, callback URL,
	 * price, goods id and status.
	 */
	private static void assertOrder(JPaymentManager.JPaymentOrder o, String... fields) {
		assertEquals(fields[0], o.m_OrderId);
		assertEquals(fields[1], o.m_UserId);
		assertEquals(fields[2], o.m_ItemName);
		assertEquals(fields[3], o.m_ItemDescribe);
		assertEquals(fields[4], o.m_HttpCallback);
		assertEquals(fields[5], o.m_Price);
		assertEquals(fields[6], o.m_GoodsId);
		assertEquals(fields[7], o.m_Status);
	}
}
