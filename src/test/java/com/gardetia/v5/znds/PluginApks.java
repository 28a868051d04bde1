/*
 * Packages a minimal plugin apk for tests: a manifest declaring the given package and one activity
 * named pkg.Main is written to a fresh temp folder, then aapt builds it into apk against the
 * system framework resources.
 */
package com.gardetia.v5.znds;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/* test helper: makes a plugin apk (a bare manifest, one main activity) with Debian's aapt */
final class PluginApks {
	static File make(File apk, String pkg) throws Exception {
		apk.getParentFile().mkdirs();
		File manifest = new File(Files.createTempDirectory("plugin").toFile(), "AndroidManifest.xml");
		FileWriter w = new FileWriter(manifest);
		w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
				+ "\"><application android:hasCode=\"false\"><activity android:name=\"" + pkg + ".Main\"/>"
				+ "</application></manifest>");
		w.close();
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		// Success needs both a zero exit code and an output file that exists.
		if (p.waitFor() != 0 || !apk.isFile())
			throw new IllegalStateException("aapt failed for " + apk);
		return apk;
	}
}
