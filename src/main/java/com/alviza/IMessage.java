/*
 * Carries a main type, a subtype and optional int and byte payloads as a Parcelable, and serves as
 * the argument of IEventListener.handleMessage. The constants are type and command codes that
 * callers pass to the constructor and read back through getMainType and getSubType.
 */
package com.alviza;

import android.os.Parcel;
import android.os.Parcelable;

public class IMessage implements Parcelable{
    public static final int DEFAULT_MAIN_TYPE = 0;
    public static final int FINGER_PRINT_MAIN_TYPE = 1;
    public static final int TOUH_ORG_MSG_TYPE = 2;
    public static final int APP_CTRL_COMMAND = 4;
    public static final int APP_READ_SENSORS_CTRL = 5;//自己主动读取六轴值

    public static final int GET_SDK_SERVICE_PERSISTEN_STATUS = 5;//获取SDK长连接服务状态
    public static final int SET_SDK_LIB_NAME = 6;//发送调用SDk LIB的APP信息

    public static final int VIBRATE_REMOTE_EVENT = 3;

    //<USB， 请求权限>
    public static final int USB_REQUEST_PERMISSION = 6;
    public static final int USB_REQUEST_PERMISSION_OK = 7; //<USB，get permission
    public static final int USB_REQUEST_PERMISSION_NO = 8;

    public static Parcelable.Creator<IMessage> CREATOR = new Parcelable.Creator<IMessage>() {
        @Override
        public IMessage[] newArray(int size) {
            return new IMessage[size];
        }

        @Override
        public IMessage createFromParcel(Parcel source) {
            return new IMessage(source);
        }
    };
    int mainType = DEFAULT_MAIN_TYPE;
    int subType = 0;

    public int mIntMsg[] = null;
    public byte mbyteMsg[] = null;

    public IMessage(int mType, int sType) {
        mainType = mType;
        subType = sType;
    }

    private IMessage(Parcel source) {
        mainType = source.readInt();
        subType = source.readInt();

        // Each payload is preceded by an explicit count. A count of 0 leaves the array null, so an
        // empty array written by writeToParcel arrives as null.
        int len = source.readInt();
        if (len > 0) {
            mIntMsg = new int[len];
            // readIntArray expects the array's own length prefix written by writeIntArray and an
            // array of matching size, which the count above provides.
            source.readIntArray(mIntMsg);
        }

        len = source.readInt();
        if (len > 0) {
            mbyteMsg = new byte[len];
            source.readByteArray(mbyteMsg);
        }
    }

    public int getMainType() {
        return mainType;
    }

    public int getSubType() {
        return subType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mainType);
        dest.writeInt(subType);

        // Writes the count, then writeIntArray adds its own length and the values, so for {7, 9}
        // the parcel holds 2, 2, 7, 9. Null and empty arrays both write a single 0.
        if (mIntMsg != null && mIntMsg.length > 0) {
            dest.writeInt(mIntMsg.length);
            dest.writeIntArray(mIntMsg);
        } else {
            dest.writeInt(0);
        }

        if (mbyteMsg != null && mbyteMsg.length > 0) {
            dest.writeInt(mbyteMsg.length);
            dest.writeByteArray(mbyteMsg);
        } else {
            dest.writeInt(0);
        }
    }
}
