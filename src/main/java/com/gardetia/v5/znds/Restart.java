/*
 * Activity that hands itself to GardetiaApplication.StartLauncherActivity, then finishes at once,
 * showing no screen.
 */
package com.gardetia.v5.znds;

import android.app.Activity;
import android.os.Bundle;

public class Restart extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GardetiaApplication.StartLauncherActivity(this);
		finish();
	}
}
