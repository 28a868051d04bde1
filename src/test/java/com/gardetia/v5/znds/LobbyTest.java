/*
 * Checks the lobby broadcasts. A start request before any load starts nothing. A load request
 * reads an APK from the update folder on a background thread. A start request after that thread
 * finishes launches the APK's Main activity as a new task.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

	@Test
	public void lobbyStartsOnlyAfterItWasLoaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Clears the launcher activity that MainActivity started, so later checks only see what
		// the lobby starts.
		shadowOf(app).clearNextStartedActivities();

		app.sendBroadcast(new Intent("Gardetia_Request_Start_Yundonghui"));
		shadowOf(Looper.getMainLooper()).idle();
		// Before a load, the start request is ignored.
		assertNull(shadowOf(app).getNextStartedActivity());

		PluginApks.make(new File(app.getFilesDir(), "Update/gardetia-club-javapatch.apk"), "com.gardetia.club");
		app.sendBroadcast(new Intent("Gardetia_Request_Load_Yundonghui"));
		shadowOf(Looper.getMainLooper()).idle();
		// The loading thread is a private static field, reached by reflection. Joining it, for up
		// to 10 s, makes sure loading has finished before the second start request.
		Field thread = GardetiaApplication.class.getDeclaredField("mLobbyApkThread");
		thread.setAccessible(true);
		((Thread) thread.get(null)).join(10000);

		app.sendBroadcast(new Intent("Gardetia_Request_Start_Yundonghui"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.gardetia.club.Main", started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}
}
