/*
 * Carries a key code, its status and a device id through a Parcel; the public constructor sets
 * them directly, the Parcel constructor reads them back, and read-only getters expose them.
 */
package com.alviza;

import android.os.Parcel;
import android.os.Parcelable;

public class KwKeyEvent implements Parcelable {
    public  static final Parcelable.Creator<KwKeyEvent> CREATOR = new Parcelable.Creator<KwKeyEvent>() {
        @Override
        public KwKeyEvent[] newArray(int size) {
            return new KwKeyEvent[size];
        }

        @Override
        public KwKeyEvent createFromParcel(Parcel source) {
            return new KwKeyEvent(source);
        }
    };

    public int KeyCode = 0;
    public int KeyCodeStatus = 0;

    /**
     * Package-private, so code outside this package reads it only through getDeviceId.
     */
    int device_id = 0;

    public KwKeyEvent(int id, int code, int status) {
        device_id = id;
        KeyCode = code;
        KeyCodeStatus = status;
    }

    /**
     * Reads the device id, key code and status, the same order writeToParcel uses; the public
     * constructor's argument order matches it.
     */
    private KwKeyEvent(Parcel in) {
        device_id = in.readInt();
        KeyCode = in.readInt();
        KeyCodeStatus = in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(device_id);
        dest.writeInt(KeyCode);
        dest.writeInt(KeyCodeStatus);
    }

    public int getDeviceId() {return device_id;}
    public int getKeyCode() {return KeyCode;}
    public int getKeyCodeStatus() {return KeyCodeStatus;}
}
