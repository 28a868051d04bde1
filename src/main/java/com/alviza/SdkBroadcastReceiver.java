/*
 * Reads an axis type plus the sender's uid, pid and name from each received intent, and passes the
 * type, uid and pid to SdkJniImp._setAxisOrtn.
 */
package com.alviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SdkBroadcastReceiver extends BroadcastReceiver {
    public static final String SENSORS_ACTION = "com.kwble.action.CHANGE_SENSORS";
    BluetoothLeService mLeService = null;

    public SdkBroadcastReceiver(BluetoothLeService LeService) {
        mLeService = LeService;
    }

    private String app_name = " ";
    private int uid = 0;
    private int pid = 0;
    private int asixtype = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to -1 for the type and 0 for uid and pid; a missing name leaves
        // app_name null.
        int sixtype = intent.getIntExtra("AsixType",-1);
        uid = intent.getIntExtra("appuid",0);
        pid = intent.getIntExtra("apppid",0);
        app_name = intent.getStringExtra("appname");

        SdkJniImp._setAxisOrtn(sixtype, uid, pid);
    }
}
