/*
 * Tests of the SDK service's lifecycle. They cover binding and unbinding, a client that another
 * caller cannot unregister, and the choice of which native runtime library to load. Each SdkHost
 * stands for a separate app. init is called with a null path, a path that does not exist, a path
 * outside the app's native library folder and a path inside it.
 */
package com.alviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import com.alviza.client.ClientManager;
import com.alviza.interfaces.SystemKehdevManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SdkConnectTest {

	@Test
	public void clientBindsTheServiceWhichLoadsTheRuntimeAndDisconnects() throws Exception {
		SdkHost host = new SdkHost().connect();
		assertNotNull(host.manager);
		// With no library path given, the default name "mbleRuntime" is used.
		assertEquals("mbleRuntime", host.service.getSdkJniImp().mSdkJniSoPath);
		// another app can't unregister the game's client: the caller is the binder's
		ShadowBinder.setCallingPid(4242);
		// The pid and uid passed name the game, but the binder's calling pid (4242) differs, so
		// the client must survive.
		IBluetoothLeService.Stub.asInterface(host.service.onBind(null)).unRegisterClient(Process.myPid(), Process.myUid());
		ShadowBinder.reset();
		// The client registry is a private field (named "clientManger"), so it is reached by
		// reflection.
		Field clients = BluetoothLeService.class.getDeclaredField("clientManger");
		clients.setAccessible(true);
		assertNotNull(((ClientManager) clients.get(host.service)).getTheClientBuffer(Process.myPid(), Process.myUid()));
		host.manager.disconnectServer();
		// disconnectServer fires onDisconnected exactly once and unbinds the one service
		// connection.
		assertEquals(1, host.disconnects);
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());

		SdkHost.idle();
		int disconnects = host.disconnects;
		// A library that does not exist makes init report a disconnect, leaving manager null.
		SystemKehdevManager.init(host.app, host, "/no/such/libmbleRuntime.so");
		assertEquals(disconnects + 1, host.disconnects);
		assertNull(host.manager);

		SdkHost other = new SdkHost();
		// a library outside the calling app's own native library folder is not loaded
		File lib = new File(System.getProperty("java.library.path"), "libmbleRuntime.so");
		SystemKehdevManager.init(other.app, other, lib.getPath());
		SdkHost.idle();
		// A library path outside the app's folder falls back to the default name.
		assertEquals("mbleRuntime", other.service.getSdkJniImp().mSdkJniSoPath);
		other.manager.disconnectServer();
		SdkHost.idle();

		SdkHost game = new SdkHost();
		// Pointing the app's nativeLibraryDir at the library's folder makes the same path
		// acceptable, so it is kept as given.
		shadowOf(game.app.getPackageManager()).getInternalMutablePackageInfo(game.app.getPackageName())
				.applicationInfo.nativeLibraryDir = lib.getParent();
		SystemKehdevManager.init(game.app, game, lib.getPath());
		SdkHost.idle();
		assertNotNull(game.manager);
		assertEquals(lib.getPath(), game.service.getSdkJniImp().mSdkJniSoPath);
	}
}
