/*
 * Checks for working root access through su and runs shell commands as root. checkRootEnabled
 * calls exeSh to look for a root-owned su in either system path. It then creates, checks and
 * deletes a file in /data to confirm that commands really run as root. A positive result is cached
 * in hasSu of the shared, lazily created instance.
 */
package com.alviza.interfaces;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class RootUser {
	private static final String SH_PATH = "/system/bin/sh";
	private static final String TAG = "sutest";
	private static final String SU_C = "su";
	private static final String SU_BIN = "/system/bin/su";
	private static final String SU_XBIN = "/system/xbin/su";
	private static RootUser mInstance = null;
	/**
	 * Only true is cached; a false result means a full recheck on the next call.
	 */
	private boolean hasSu = false;

	private RootUser() {

	}

	public static RootUser getInstance() {
		if (mInstance == null) {
			mInstance = new RootUser();
		}
		return mInstance;
	}

	public boolean checkRootEnabled() {
		Log.i(TAG, "hasSu result:" + hasSu);
		if (hasSu)
			return hasSu;
		hasSu = exeSh("ls -l " + SU_BIN, "^-.{9}.+root.+su.+")
				|| exeSh("ls -l " + SU_XBIN, "^-.{9}.+root.+su.+");
		Log.i(TAG, "ls su result:" + hasSu);
		if (hasSu) {
			Log.i(TAG, "touch result:" + exeSh("touch /data/keh_test_file"));
			// A file created through su should be owned by root, which shows the command ran as
			// root.
			hasSu = exeSh("ls -l /data/keh_test_file",
					"^-.+root.+keh_test_file.+");
			Log.i(TAG, "ls result:" + hasSu);
			exeSh("rm /data/keh_test_file");
		}
		return hasSu;
	}

	/**
	 * @param cmd
	 *            要执行的命令
	 * @param expect
	 *            执行命令后返回值的匹配方式，如果为null不进行结果匹配，可传入0个或多个匹配方式，如果有两个以上的表达式则返回值需要全部匹配才算成功
	 */
	public boolean exeSh(final String cmd, String... expect) {
		// Once a line matches every pattern this stays true; later lines are only read up to the
		// marker.
		boolean ret = false;
		Process mProcess = null;
		PrintWriter mPrintWriter = null;
		ProcessBuilder mProcessBuilder = new ProcessBuilder(SH_PATH)
				.redirectErrorStream(true);
		mProcessBuilder.directory(new File("/"));
		try {
			mProcess = mProcessBuilder.start();
			mPrintWriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(mProcess.getOutputStream())), true);
			BufferedReader mBufferedReader = new BufferedReader(
					new InputStreamReader(mProcess.getInputStream()));
			mPrintWriter.println(SU_C);
			mPrintWriter.println(cmd);
			// Prints "/" as an end marker, since the shell stays open and never reaches end of
			// input.
			mPrintWriter.println("cd /;pwd");
			Log.i(TAG, "waiting command over,cmd:" + cmd);
			mPrintWriter.flush();
			if (expect == null)
				return true;
			String line = null;
			while ((line = mBufferedReader.readLine()) != null) {
				Log.i(TAG, "line:" + line);
				if (line.equals("/"))
					break;
				// Lets patterns ending in ".+" match after the name: "... root root ... su"
				// becomes "... su end.".
				line += " end.";
				if (ret)
					continue;
				// With no patterns, expect is an empty array, so this never runs and the result
				// stays false.
				for (String temp : expect) {
					Log.i(TAG, "temp:" + temp);
					if (line.matches(temp)) {
						ret = true;
						Log.i(TAG, "ret = true");
					} else {
						ret = false;
						break;
					}
				}
			}

		} catch (IOException e) {
			Log.e("art", e.toString());
			e.printStackTrace();
		} catch (NullPointerException mNullPointerException) {
			Log.e("art", mNullPointerException.toString());
			mNullPointerException.printStackTrace();
		} catch (IndexOutOfBoundsException mIndexOutOfBoundsException) {
			Log.e("art", mIndexOutOfBoundsException.toString());
			mIndexOutOfBoundsException.printStackTrace();
		} finally {

			try {
				if (mPrintWriter != null)
					mPrintWriter.close();
				mProcess.destroy();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return ret;
	}
}
