/*
 * Stand-in for androidx.pluginmgr, the plugin-loading library that no registry serves.
 * It loads a plugin apk (a private copy, its package name and activities) and starts its
 * main activity; running a plugin's code inside the host is not rebuilt.
 */
package androidx.pluginmgr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.pluginmgr.environment.PlugInfo;
import androidx.pluginmgr.utils.Trace;
import androidx.pluginmgr.verify.PluginNotFoundException;
import androidx.pluginmgr.verify.PluginOverdueVerifier;
import androidx.pluginmgr.verify.SimpleLengthVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {
	private static PluginManager instance = null;
	private final Context context;
	private final File pluginDir;
	private final PluginOverdueVerifier verifier = new SimpleLengthVerifier();
	private final Map<String, PlugInfo> plugins = new HashMap<String, PlugInfo>();

	private PluginManager(Context ctx) {
		context = ctx;
		pluginDir = ctx.getDir("plugins", Context.MODE_PRIVATE);
	}

	public static synchronized void init(Context ctx) {
		if (instance == null) {
			instance = new PluginManager(ctx);
		}
	}

	public static PluginManager getSingleton() {
		return instance;
	}

	public synchronized Collection<PlugInfo> loadPlugin(File apk) throws Exception {
		File target = new File(pluginDir, apk.getName());
		if (!target.exists() || verifier.isOverdue(apk, target)) {
			copy(apk, target);
		}
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
				target.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
		if (info == null) {
			throw new PluginNotFoundException("not a plugin apk: " + apk);
		}
		PlugInfo plug = new PlugInfo(info);
		plugins.put(plug.getPackageName(), plug);
		Trace.store("loadPlugin " + plug.getPackageName() + " from " + target);
		return Collections.singletonList(plug);
	}

	public synchronized PlugInfo findPluginByPackageName(String packageName) {
		return plugins.get(packageName);
	}

	public void startMainActivity(Context from, PlugInfo plug, Intent intent) throws PluginNotFoundException {
		if (plug == null || plug.getMainActivityName() == null) {
			throw new PluginNotFoundException("no plugin main activity");
		}
		intent.setClassName(plug.getPackageName(), plug.getMainActivityName());
		Trace.store("startMainActivity " + intent.getComponent());
		from.startActivity(intent);
	}

	public synchronized void exit() {
		plugins.clear();
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buf = new byte[10 * 1024];
			int count;
			while ((count = in.read(buf)) > 0) {
				out.write(buf, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
