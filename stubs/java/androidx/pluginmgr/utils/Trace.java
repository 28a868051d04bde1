/*
 * Stand-in for androidx.pluginmgr, the plugin-loading library that no registry serves:
 * only the member the first commit calls.
 */
package androidx.pluginmgr.utils;

import android.util.Log;

public class Trace {
	public static void store(String msg) {
		Log.i("PluginManager", msg);
	}
}
