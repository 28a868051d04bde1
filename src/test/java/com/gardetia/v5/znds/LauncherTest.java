/*
 * Checks that starting MainActivity launches the bundled launcher plugin's MainActivity. The
 * launch intent's extras are passed on, and the only flag set is FLAG_ACTIVITY_NEW_TASK.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherStartsTheBundledPluginWithTheCallersExtras() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The "channel" extra is arbitrary and only proves that the caller's extras are forwarded.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("channel", "tv");
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.gardetia.launcher.common", started.getComponent().getPackageName());
		assertEquals("com.gardetia.launcher.common.MainActivity", started.getComponent().getClassName());
		assertEquals("tv", started.getStringExtra("channel"));
		// Comparing with equals means no other flag may be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}
}
