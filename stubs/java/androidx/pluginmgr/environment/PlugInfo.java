/*
 * Stand-in for androidx.pluginmgr, the plugin-loading library that no registry serves:
 * a loaded plugin, its package and the activities its manifest declares.
 */
package androidx.pluginmgr.environment;

import android.content.pm.PackageInfo;

public class PlugInfo {
	private final PackageInfo packageInfo;

	public PlugInfo(PackageInfo info) {
		packageInfo = info;
	}

	public String getPackageName() {
		return packageInfo.packageName;
	}

	public String getMainActivityName() {
		return (packageInfo.activities == null || packageInfo.activities.length == 0)
				? null : packageInfo.activities[0].name;
	}
}
