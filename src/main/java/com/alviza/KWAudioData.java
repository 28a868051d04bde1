/*
 * Packs a byte buffer and a device id into a Parcel and back, so they can pass between Android
 * components; the private Parcel constructor reads the fields in the order writeToParcel writes
 * them.
 */
package com.alviza;

import android.os.Parcel;
import android.os.Parcelable;

public class KWAudioData implements Parcelable {

    public static final Parcelable.Creator<KWAudioData> CREATOR = new Parcelable.Creator<KWAudioData>()
    {
        public KWAudioData createFromParcel(Parcel source)
        {
            return new KWAudioData(source);
        }

        public KWAudioData[] newArray(int size)
        {
            return new KWAudioData[size];
        }
    };

    public byte data[] = null;
    public int  device_id = -1;

    private KWAudioData(Parcel source)
    {
        // The byte array comes first, then the id; if either side changed this order, both fields
        // would be misread.
        data = source.createByteArray();
        device_id = source.readInt();
    }

    public KWAudioData(byte data[], int dev_id) {
        this.data = data;
        this.device_id = dev_id;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag)
    {
        dest.writeByteArray(data);
        dest.writeInt(device_id);
    }
};
