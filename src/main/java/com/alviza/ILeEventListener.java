/*
 * Packs a process id, a user id and a listener binder into a Parcelable so a listener registration
 * can travel across processes. writeToParcel and the private Parcel constructor must keep the
 * order pid, uid, binder.
 */
package com.alviza;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class ILeEventListener implements Parcelable {
    public  static final Parcelable.Creator<ILeEventListener> CREATOR = new Parcelable.Creator<ILeEventListener>() {
        @Override
        public ILeEventListener[] newArray(int size) {
            return new ILeEventListener[size];
        }

        @Override
        public ILeEventListener createFromParcel(Parcel in) {
            return new ILeEventListener(in);
        }
    };
    public int pid = 0;
    public int uid = 0;
    public IBinder mIEventListener = null;
    public ILeEventListener(int pid, int uid, IEventListener.Stub listener) {
        this.pid = pid;
        this.uid = uid;
        mIEventListener = listener;
    }

    private ILeEventListener(Parcel in) {
        pid = in.readInt();
        uid = in.readInt();

        // After unparcelling in another process this field holds a remote binder, not the Stub
        // given to the public constructor. IEventListener.Stub.asInterface turns it into a
        // callable listener.
        mIEventListener = in.readStrongBinder();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeInt(uid);

        dest.writeStrongBinder(mIEventListener);
    }
}
