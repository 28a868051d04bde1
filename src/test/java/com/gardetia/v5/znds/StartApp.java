package com.gardetia.v5.znds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alviza.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The start (README): Android's part under Robolectric: the Application from the manifest, the launcher activity, an SDK client. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		// The launcher activity comes from the manifest rather than being named, so the test
		// follows whatever the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(launcher, launch).setup();
		// Setup of the launcher must start the launcher plugin's main activity, so that is the
		// first recorded start.
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("Launcher plugin main activity started: " + started.getComponent().flattenToString());

		// a game connects its SDK client; the host binds the SDK service for it
		SdkHost sdk = new SdkHost().connect();
		// The runtime path is read through sdk.service, so a missing service fails here instead of
		// printing.
		System.out.println("SDK client " + (sdk.manager != null ? "connected" : "NOT connected")
				+ ", runtime " + sdk.service.getSdkJniImp().mSdkJniSoPath);
	}
}
