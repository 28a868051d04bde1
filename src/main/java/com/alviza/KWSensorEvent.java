/*
 * Holds one sensor reading (three float values plus accuracy, timestamp, device id and sensor
 * type) and moves it through a Parcel. writeToParcel and readFromParcel walk the same field order,
 * and the CREATOR delegates to readFromParcel, so an existing instance can also be refilled in
 * place.
 */
package com.alviza;

import android.os.Parcel;
import android.os.Parcelable;

public class KWSensorEvent implements Parcelable {
    public  static final Parcelable.Creator<KWSensorEvent> CREATOR = new Parcelable.Creator<KWSensorEvent>() {
        @Override
        public KWSensorEvent createFromParcel(Parcel in) {
            return new KWSensorEvent(in);
        }

        @Override
        public KWSensorEvent[] newArray(int size) {
            return new KWSensorEvent[size];
        }
    };

    /**
     * Final and fixed at three entries; readFromParcel overwrites these slots rather than
     * replacing the array.
     */
    public final float[] values = new float[3];
    public int accuracy;
    public long timestamp;

    public int deviceid;
    public int sensortype;

    public final int SENSORS_TYPE_ACCESS = 1;
    public final int SENSORS_TYPE_GYRO = 2;

    private KWSensorEvent(Parcel in) {
        readFromParcel(in);
    }

    public KWSensorEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeFloat(values[0]);
        dest.writeFloat(values[1]);
        dest.writeFloat(values[2]);
        dest.writeInt(accuracy);
        dest.writeLong(timestamp);
        dest.writeInt(deviceid);
        dest.writeInt(sensortype);
    }

    /**
     * Must mirror writeToParcel exactly: three floats, then an int, a long, an int and an int.
     */
    public void readFromParcel(Parcel in) {
        values[0] = in.readFloat();
        values[1] = in.readFloat();
        values[2] = in.readFloat();
        accuracy = in.readInt();
        timestamp = in.readLong();
        deviceid = in.readInt();
        sensortype = in.readInt();
   }
}
