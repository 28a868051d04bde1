/*
 * Sets up the app's main process and launches plugin APKs through the PluginManager singleton.
 * Only in the process whose name equals the package name, onCreate starts a payment receiver
 * server with a listener that only logs requests. It also registers a receiver for three custom
 * broadcast actions: restart the app, load the lobby plugin, or start the lobby plugin. The static
 * helpers share mLobbyPackageName under the GardetiaApplication.class lock. A lobby start succeeds
 * only after a background load has set that name; otherwise it logs and returns.
 */
package com.gardetia.v5.znds;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.Log;

import androidx.pluginmgr.PluginManager;
import androidx.pluginmgr.environment.PlugInfo;

import java.io.File;

public class GardetiaApplication extends Application {

	/**
	 * Result of Utility.getProcessName for this pid; onCreate compares it with the package name so
	 * secondary processes skip payment and broadcast setup.
	 */
	private String mProcessName;
	private static final String TAG = "GardetiaApplication";
	/**
	 * Non-null while a lobby load runs or after one succeeded, so repeated LoadLobbyApk calls
	 * start no second thread; the thread clears it when nothing was loaded.
	 */
	private static Thread mLobbyApkThread;
	/**
	 * Stays empty until the loader thread stores the loaded plugin's package name; written and
	 * read only inside the GardetiaApplication.class lock.
	 */
	private static String mLobbyPackageName = "";
	private BroadcastReceiver mBroadcastReceiver;

	private JPaymentManager mPaymentManager = null;
	private JPaymentManager.JPaymentListener mPaymentListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "Application onCreate " + this.toString());
		mProcessName = Utility.getProcessName(this, android.os.Process.myPid());
		if (mProcessName.equalsIgnoreCase(this.getPackageName())) 
		{
			mPaymentManager = new JPaymentManager(this);
			mPaymentListener = new JPaymentManager.JPaymentListener() {
				@Override
				public void onRequestPayment(JPaymentManager.JPaymentOrder data) {
					if ((mPaymentManager != null) && (mPaymentListener != null)) {
						Log.e(TAG, "GardetiaApplication RequestPayment goodsid=" + data.m_GoodsId);
					}
				}

				@Override
				public void onReplyPayment(JPaymentManager.JPaymentOrder data) {
				}
			};
			// The listener must be built first because it is handed to GetPaymentReceiver; the
			// server starts immediately.
			mPaymentManager.GetPaymentReceiver(mPaymentListener).StartServer();
			mBroadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					final String action = intent.getAction();
					if (action != null) {
						Log.e(TAG, "GardetiaApplication onReceive broadcast action=" + action);
						if (action.equals("Gardetia_Request_Restart_Application")) {
							// The plugin manager is exited before the Restart activity is
							// launched.
							PluginManager.getSingleton().exit();
							Intent activityintent = new Intent();
							activityintent.setClass(GardetiaApplication.this, Restart.class);
							// NEW_TASK is required because the activity is started from the
							// Application context, not from an Activity.
							activityintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							GardetiaApplication.this.startActivity(activityintent);
						}
						else if (action.equals("Gardetia_Request_Load_Yundonghui")) {
							LoadLobbyApk(GardetiaApplication.this);
						}
						else if (action.equals("Gardetia_Request_Start_Yundonghui")) {
							StartLobbyActivity(GardetiaApplication.this);
						}
					}

				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("Gardetia_Request_Restart_Application");
			filter.addAction("Gardetia_Request_Start_Yundonghui");
			filter.addAction("Gardetia_Request_Load_Yundonghui");
			registerReceiver(mBroadcastReceiver, filter); 
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG, "Application onConfigurationChanged uiMode=" + newConfig.uiMode);
	}

	/**
	 * Prefers a patched APK at files/Patch2/Common/gardetia-launcher-common.apk; if that is
	 * missing or is a directory, it extracts the bundled asset into the files directory instead,
	 * returning silently if the copy fails. Any exception is printed and swallowed.
	 */
	static public void StartLauncherActivity(Activity context) {
		try {
			// Initialisation has to come before getSingleton is used below.
			PluginManager.init(context.getApplicationContext());
			String PluginApkName = "gardetia-launcher-common.apk";
			String PatchApkPath = context.getFilesDir().getAbsolutePath() + File.separator + "Patch2" +  File.separator + "Common"  + File.separator + PluginApkName;
			
			File patchFile = new File(PatchApkPath);
			if ( (!patchFile.exists()) || patchFile.isDirectory()) {
	            Log.e(TAG, "GetPluginApkPath copyAssetData " + PluginApkName);
				// no patched copy yet: extract the bundled plugin from assets
				patchFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + PluginApkName);
				if (!Utility.copyAssetData(context, PluginApkName, context.getFilesDir().getAbsolutePath()))
					return;
			}
			PluginManager mgr = PluginManager.getSingleton();
	        // Only the first PlugInfo from the loaded set is used; an empty set throws, which the
	        // catch below absorbs.
	        PlugInfo plug = mgr.loadPlugin(patchFile).iterator().next();
			Intent intent = new Intent();
			// The caller's extras are forwarded so the plugin's main activity receives the same
			// launch arguments.
			if (context.getIntent() != null) {
				if (context.getIntent().getExtras() != null)  {
				    intent.putExtras(context.getIntent().getExtras());
				}
			}
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mgr.startMainActivity(context, plug, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads files/Update/gardetia-club-javapatch.apk on a background thread if that file exists.
	 * The caller is not told when loading ends, so StartLobbyActivity may still find no package
	 * name.
	 */
	static public void LoadLobbyApk(final Context context) 
	{
		if (mLobbyApkThread == null) {
			mLobbyApkThread = new Thread() {
				public void run() 
				{
					String PluginApkName = "gardetia-club-javapatch.apk";
					String PluginApkPath = context.getFilesDir().getAbsolutePath() + File.separator + "Update" +  File.separator + PluginApkName;
			
					File patchFile = new File(PluginApkPath);
					if ( patchFile.exists() && (!patchFile.isDirectory()) ) {
						// Same lock as StartLobbyActivity, so a start request cannot read the
						// package name while a load is storing it.
						synchronized(GardetiaApplication.class)
						{
							try {
						        PluginManager mgr = PluginManager.getSingleton();
								PlugInfo plug = mgr.loadPlugin(patchFile).iterator().next();
								mLobbyPackageName = plug.getPackageName();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.e(TAG, "GetPluginApkPath " + PluginApkName + " " + mLobbyPackageName);
						}
					}
					// nothing loaded: a later request loads again
					if (mLobbyPackageName == null || mLobbyPackageName.isEmpty())
						mLobbyApkThread = null;
				}
			};
			mLobbyApkThread.start();
		}
	}
	
	/**
	 * Requires an earlier successful LoadLobbyApk; with an empty package name it logs an error and
	 * returns without starting anything.
	 */
	static public void StartLobbyActivity(Context context) 
	{
		try {
			synchronized(GardetiaApplication.class)
			{
				String PluginApkName = "gardetia-club-javapatch.apk";
				if ( (mLobbyPackageName == null) || mLobbyPackageName.isEmpty()) {
					Log.e(TAG, "StartLobbyActivity Error: have not yet loaded Lobby Apk " + PluginApkName);
					return;
				}
				
			    PluginManager mgr = PluginManager.getSingleton();
				PlugInfo plug = mgr.findPluginByPackageName(mLobbyPackageName);
				Log.e(TAG, "GetPluginApkInfo " + plug);

				Intent intent = new Intent();
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            mgr.startMainActivity(context, plug, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
