/*
 * Test fixture that is both the system side and a game. It sets up the SDK service through
 * Robolectric and makes binds to it resolve to that service's own binder. It also installs a
 * system-flagged package whose HID host service resolves to a HidService. Its ServerStateChange
 * and DeviceStatusCallBack methods store the manager and record each callback as a short string in
 * events. connect() must run before manager is used.
 */
package com.alviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.IBluetoothInputDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alviza.interfaces.DeviceStatusCallBack;
import com.alviza.interfaces.KwDevice;
import com.alviza.interfaces.ServerStateChange;
import com.alviza.interfaces.SystemKehdevManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/* test helper: the system's part (the SDK service and the platform HID service for their binds) and a game's callbacks, which it records */
public class SdkHost implements ServerStateChange, DeviceStatusCallBack {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built with Robolectric.setupService, so the service's onCreate has already run.
	 */
	public final BluetoothLeService service;
	/**
	 * Set by onConnected and cleared by onDisconnected. It is null before connect() and after a
	 * disconnect.
	 */
	public SystemKehdevManager manager;
	/**
	 * Counts onDisconnected calls, so tests can check a disconnect happened exactly once.
	 */
	public int disconnects;
	/**
	 * Synchronized because tests poll it while SDK callbacks may still be adding to it. Each entry
	 * looks like "status 0 1" or "battery 2 80".
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public final HidService hid = new HidService();

	public SdkHost() {
		service = Robolectric.setupService(BluetoothLeService.class);
		// Binding to BluetoothLeService returns the binder of the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		// the platform's HID host service, a system service
		ComponentName hidComponent = new ComponentName("com.android.bluetooth", "com.android.bluetooth.hid.HidHostService");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo bluetooth = new PackageInfo();
		bluetooth.packageName = hidComponent.getPackageName();
		bluetooth.applicationInfo = new ApplicationInfo();
		bluetooth.applicationInfo.packageName = bluetooth.packageName;
		bluetooth.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		pm.installPackage(bluetooth);
		pm.addServiceIfNotPresent(hidComponent);
		pm.addIntentFilterForService(hidComponent, new IntentFilter(IBluetoothInputDevice.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IBluetoothInputDevice.class.getName()).setComponent(hidComponent), hidComponent, hid);
	}

	public SdkHost connect() {
		// init binds asynchronously, and idling the main looper delivers onConnected. Registering
		// the listener afterwards needs manager to be non-null.
		SystemKehdevManager.init(app, this);
		idle();
		manager.registerDeviceStatusListener(this);
		return this;
	}

	public static void idle() {
		// Runs everything queued on the main looper, such as broadcasts and service connection
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void onConnected(SystemKehdevManager m) { manager = m; }
	public void onDisconnected() { disconnects++; manager = null; }
	public void onRequestConnect(int code) { events.add("request " + code); }
	public void onDeviceStatus(KwDevice dev, int status) { events.add("status " + dev.getDeviceId() + " " + status); }
	public void onDeviceVersion(KwDevice dev, byte[] version) { events.add("version " + dev.getDeviceId() + " " + new String(version)); }
	public void onUsbHasPermission(boolean has) { events.add("usb " + has); }
	public void onBattery(KwDevice dev, int value) { events.add("battery " + dev.getDeviceId() + " " + value); }
}
