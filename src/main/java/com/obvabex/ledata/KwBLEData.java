/*
 * Queue item whose event tag says which field carries the payload: TYPE_BLE_CHAR_DATA uses btdata
 * and TYPE_RUNNABLE uses mRunnable.
 */
package com.obvabex.ledata;

public class KwBLEData {

    // Defines number value type.
    public static final int TYPE_BLE_CHAR_DATA = 1;
    public static final int TYPE_RUNNABLE = 2;

    public int event;
    public int device_id = 0;
    public byte[] btdata = null;
    public Runnable mRunnable = null;

    public KwBLEData(int deviceid, byte[] data) {
        this.event = TYPE_BLE_CHAR_DATA;
        this.btdata = data;
        this.device_id = deviceid;
    }

    public KwBLEData(int deviceid, Runnable run) {
        this.event = TYPE_RUNNABLE;
        this.mRunnable = run;
        this.device_id = deviceid;
    }

    /**
     * Sets every field as given and does not check that type matches the payload.
     */
    public KwBLEData(int type, byte[] data, int deviceid, Runnable run) {
        this.event = type;
        this.btdata = data;
        this.device_id = deviceid;
        this.mRunnable = run;
    }

}
