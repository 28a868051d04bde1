/*
 * Exercises Utility's helpers for file trees, first-run flags, meta-data, assets, process names
 * and free space against the Robolectric application, using the app's files folder or a registered
 * fake file system.
 */
package com.gardetia.v5.znds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void folderTreesAreCopiedAndMoved() throws Exception {
		File root = app.getFilesDir();
		File leaf = new File(root, "src/a/b/leaf.txt");
		// The writer below fails unless src/a/b exists by this point.
		Utility.makeDirs(leaf.getPath());
		FileWriter w = new FileWriter(leaf);
		w.write("leaf");
		w.close();
		Utility.copyDir(new File(root, "src"), new File(root, "copy"));
		// 4 is the length of "leaf". A copy must leave the source in place, while a move must
		// remove the copy folder.
		assertEquals(4, new File(root, "copy/a/b/leaf.txt").length());
		assertTrue(leaf.exists());
		Utility.moveDir(new File(root, "copy"), new File(root, "moved"));
		assertEquals(4, new File(root, "moved/a/b/leaf.txt").length());
		assertFalse(new File(root, "copy").exists());
	}

	@Test
	public void settingsAndAssetsOfTheApp() throws Exception {
		assertTrue(Utility.GetFirstRun(app, "first"));
		Utility.ClearFirstRun(app, "first");
		assertFalse(Utility.GetFirstRun(app, "first"));

		Utility.GetMetaData(app);
		assertEquals("gardetia", Utility.mChannel);

		// The bundled launcher apk must arrive in the files folder with the same size as its
		// asset.
		Utility.copyAssetsDir(app, "", app.getFilesDir().getPath());
		assertEquals(app.getAssets().open("gardetia-launcher-common.apk").available(),
				new File(app.getFilesDir(), "gardetia-launcher-common.apk").length());

		assertEquals(app.getPackageName(), Utility.getProcessName(app, Process.myPid()));
	}

	@Test
	public void freeSpaceIsWhatTheFileSystemReports() {
		ShadowStatFs.registerStats("/data/space", 1024, 600, 512);
		// The fake file system has 1024 total, 600 free and 512 available blocks. The expected 512
		// * 4096 bytes implies a 4096-byte block size, and those 2097152 bytes make the 2
		// megabytes of the second check.
		assertEquals(512L * 4096, Utility.GetSpace("/data/space"));
		assertEquals(2L, Utility.GetSDFreeSize("/data/space"));
	}
}
