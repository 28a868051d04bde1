/*
 * Groups three accelerometer and three gyroscope floats with a device id and sends them through a
 * Parcel. writeToParcel emits the id and then six floats, and readFromParcel, used by the Parcel
 * constructor, takes them back in that order into the existing arrays.
 */
package com.alviza;

import android.os.Parcel;
import android.os.Parcelable;

public class KwSensors implements Parcelable{
    public  static final Parcelable.Creator<KwSensors> CREATOR = new Parcelable.Creator<KwSensors>() {
        @Override
        public KwSensors createFromParcel(Parcel in) {
            return new KwSensors(in);
        }

        @Override
        public KwSensors[] newArray(int size) {
            return new KwSensors[size];
        }
    };

    public float aValue[] = new float[3]; //accelerometer value
    public float gValue[] = new float[3]; //gyroscope value
    public float other[] = null;

    int device_id = 0;
    public KwSensors(int id) {
        device_id = id;
    }

    KwSensors(Parcel in) {
        this.readFromParcel(in);
    }

    public int getDeviceId() { return device_id; }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: id 7 with aValue {1,2,3} and gValue {4,5,6} goes out as 7,1,2,3,4,5,6, and
        // readFromParcel assigns the values back in that order.
        dest.writeInt(device_id);

        dest.writeFloat(aValue[0]);
        dest.writeFloat(aValue[1]);
        dest.writeFloat(aValue[2]);

        dest.writeFloat(gValue[0]);
        dest.writeFloat(gValue[1]);
        dest.writeFloat(gValue[2]);
    }

    public void readFromParcel(Parcel in) {
        device_id = in.readInt();

        aValue[0] = in.readFloat();
        aValue[1] = in.readFloat();
        aValue[2] = in.readFloat();

        gValue[0] = in.readFloat();
        gValue[1] = in.readFloat();
        gValue[2] = in.readFloat();
    }
}
