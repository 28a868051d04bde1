package com.alviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.alviza.interfaces.SystemKehdevManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkConnectTest {

	@Test
	public void clientBindsTheServiceWhichLoadsTheRuntimeAndDisconnects() {
		SdkHost host = new SdkHost().connect();
		assertNotNull(host.manager);
		assertEquals("mbleRuntime", host.service.getSdkJniImp().mSdkJniSoPath);
		host.manager.disconnectServer();
		assertEquals(1, host.disconnects);
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());

		SdkHost.idle();
		int disconnects = host.disconnects;
		SystemKehdevManager.init(host.app, host, "/no/such/libmbleRuntime.so");
		assertEquals(disconnects + 1, host.disconnects);
		assertNull(host.manager);

		SdkHost other = new SdkHost();
		String lib = new File(System.getProperty("java.library.path"), "libmbleRuntime.so").getPath();
		SystemKehdevManager.init(other.app, other, lib);
		SdkHost.idle();
		assertNotNull(other.manager);
		assertEquals(lib, other.service.getSdkJniImp().mSdkJniSoPath);
	}
}
