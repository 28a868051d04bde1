/*
 * Checks that a launcher plugin APK placed under the patch folder is started in place of the
 * bundled one.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherPatchTest {

	@Test
	public void aPatchedLauncherIsStartedInsteadOfTheBundledOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PluginApks.make(new File(app.getFilesDir(), "Patch2/Common/gardetia-launcher-common.apk"), "com.gardetia.launcher.patched");
		Robolectric.buildActivity(MainActivity.class).setup();
		// The started activity is the patched package's Main class.
		assertEquals("com.gardetia.launcher.patched.Main",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
