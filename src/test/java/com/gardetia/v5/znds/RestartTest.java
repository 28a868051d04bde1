/*
 * Checks the restart flow under Robolectric. Once MainActivity is set up, a restart broadcast must
 * unload the launcher plugin and start the Restart activity. Creating Restart from that intent
 * must then start the plugin's main activity again.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.pluginmgr.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

	@Test
	public void restartExitsThePluginsAndStartsTheLauncherAgain() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Drops the launches made during setup, so the next started activity is the one the
		// broadcast caused.
		shadowOf(app).clearNextStartedActivities();

		app.sendBroadcast(new Intent("Gardetia_Request_Restart_Application"));
		// The broadcast is delivered on the main looper, so the looper must be drained before its
		// effects are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PluginManager.getSingleton().findPluginByPackageName("com.gardetia.launcher.common"));
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(Restart.class.getName(), restart.getComponent().getClassName());

		Robolectric.buildActivity(Restart.class, restart).create();
		assertEquals("com.gardetia.launcher.common.MainActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
