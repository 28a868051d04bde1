/*
 * Defines a Binder callback channel for key, sensor, device status, battery, connect-request,
 * version and generic message events. The receiving side extends the nested Stub. Its onTransact
 * reads each call's arguments from the incoming Parcel and dispatches them to the abstract
 * methods. Proxy is what a caller gets for a binder from another process. Each Proxy method writes
 * the interface token and then the arguments, and sends a one-way transaction, so no reply or
 * result comes back. The write order in every Proxy method must match the read order in the
 * matching Stub case, and both sides must share the descriptor and transaction codes.
 */
package com.alviza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventListener extends IInterface {
    abstract class Stub extends Binder implements IEventListener{
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface checks it in
         * each Stub case. It is also the answer to INTERFACE_TRANSACTION, so both ends must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.alviza.IEventListener";
        /**
         * Each transaction code pairs a Proxy method with its Stub case. Changing one number
         * without the other, or reusing a number, routes calls to the wrong handler.
         */
        static final int TRANSACTION_onKeyEvent = 1;
        static final int TRANSACTION_onSensorsEvent = 2;
        static final int TRANSACTION_onDeviceStatus = 3;
        static final int TRANSACTION_onBattary = 4;
        static final int TRANSACTION_onRequestConnect = 5;
        static final int TRANSACTION_onDeviceVersion = 6;
        static final int TRANSACTION_handleMessage = 7;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it when the binder lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and returns the local Stub itself when the binder was
         * created in this process. Otherwise it returns a Proxy that marshals every call, so only
         * cross-process callers pay for parceling.
         */
        public static IEventListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

            if (iInterface != null && iInterface instanceof IEventListener) {
                return (IEventListener) iInterface;
            }

            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is Binder's own descriptor query; replying with the descriptor lets a
                // caller check which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onKeyEvent: {
                    // Reads and checks the token written by writeInterfaceToken; a mismatch throws
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    KwKeyEvent keyEvent = null;
                    // A leading int of 1 means a KwKeyEvent follows, and 0 means the Proxy was
                    // given null, in which case the handler receives null.
                    if (0 != data.readInt()) {
                        keyEvent = KwKeyEvent.CREATOR.createFromParcel(data);
                    }
                    onKeyEvent(keyEvent);
                    return true;
                }

                case TRANSACTION_onSensorsEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    KwSensors sensor = null;
                    if (0 != data.readInt()) {
                        sensor = KwSensors.CREATOR.createFromParcel(data);
                    }
                    onSensorsEvent(sensor);
                    return true;
                }

                case TRANSACTION_onDeviceStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    int device_id = data.readInt();
                    // createByteArray returns null when the sender wrote a null array, so address
                    // and name may reach onDeviceStatus as null.
                    byte address[] = data.createByteArray();
                    byte name[] = data.createByteArray();
                    onDeviceStatus(status, device_id, address, name);
                    return true;
                }

                case TRANSACTION_onBattary: {
                    data.enforceInterface(DESCRIPTOR);
                    int battary = data.readInt();
                    int device_id = data.readInt();
                    onBattary(battary, device_id);
                    return true;
                }

                case TRANSACTION_onRequestConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    int msgid = data.readInt();
                    onRequestConnect(msgid);
                    return true;
                }

                case TRANSACTION_onDeviceVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int device_id = data.readInt();
                    byte version[] = data.createByteArray();
                    onDeviceVersion(device_id, version);
                    return true;
                }

                case  TRANSACTION_handleMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    IMessage message = null;
                    if (0 != data.readInt()) {
                        message = IMessage.CREATOR.createFromParcel(data);
                    }
                    handleMessage(message);
                    return true;
                }
                // Codes not listed here go to Binder's default handling, which returns false for
                // codes it does not handle.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side object for a binder in another process. It holds only the remote binder and
         * turns each method into a transaction.
         */
        private static class Proxy implements IEventListener {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onKeyEvent(KwKeyEvent event) throws RemoteException {
                // Obtains a pooled Parcel. The finally block recycles it even when transact
                // throws.
                Parcel  _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Writes the presence flag that the Stub reads before unparcelling.
                    // KwKeyEvent's writeToParcel must write exactly what KwKeyEvent.CREATOR reads.
                    if (event != null) {
                        _data.writeInt(1);
                        event.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }

                    // FLAG_ONEWAY makes transact return without waiting for the remote method.
                    // That is why no reply Parcel is passed, and exceptions thrown by the receiver
                    // do not reach this caller.
                    mRemote.transact(Stub.TRANSACTION_onKeyEvent, _data, null
                            , IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onSensorsEvent(KwSensors sevent) throws RemoteException {
                Parcel  _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (sevent != null) {
                        _data.writeInt(1);
                        sevent.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onSensorsEvent, _data, null
                            , IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceStatus(int status, int device_id, byte[] address, byte[] name) throws RemoteException {
                Parcel  _data = Parcel.obtain();

                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeInt(status);
                    _data.writeInt(device_id);
                    // writeByteArray accepts null and encodes it so that the Stub's
                    // createByteArray yields null again.
                    _data.writeByteArray(address);
                    _data.writeByteArray(name);

                    mRemote.transact(Stub.TRANSACTION_onDeviceStatus, _data, null
                            , IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onBattary(int battary, int device_id) throws RemoteException {
                Parcel  _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeInt(battary);
                    _data.writeInt(device_id);

                    mRemote.transact(Stub.TRANSACTION_onBattary, _data, null
                            , IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRequestConnect(int msgid) throws RemoteException {
                Parcel  _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeInt(msgid);

                    mRemote.transact(Stub.TRANSACTION_onRequestConnect, _data, null
                            , IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceVersion(int device_id, byte[] version) throws RemoteException {
                Parcel  _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeInt(device_id);
                    _data.writeByteArray(version);

                    mRemote.transact(Stub.TRANSACTION_onDeviceVersion, _data, null
                            , IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void handleMessage(IMessage msg) throws RemoteException {
                Parcel  _data = Parcel.obtain();
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Uses the same presence-flag scheme as onKeyEvent. IMessage.writeToParcel
                    // supplies the body that IMessage.CREATOR reads on the Stub side.
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data,0);
                    } else {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_handleMessage, _data, null
                            , IBinder.FLAG_ONEWAY);
                }finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Stub.onTransact calls each method below on a Binder thread when the call comes from another
     * process. When asInterface returned the local Stub, the caller's thread calls it directly.
     */
    public void onKeyEvent(KwKeyEvent event) throws RemoteException;
    public void onSensorsEvent(KwSensors sevent) throws RemoteException;
    public void onDeviceStatus(int status, int device_id, byte[] address, byte[] name) throws RemoteException;
    public void onBattary(int battary, int device_id) throws RemoteException;
    public void onRequestConnect(int msgid) throws RemoteException;
    public void onDeviceVersion(int device_id, byte[] version) throws RemoteException;
    public void handleMessage(IMessage msg) throws RemoteException;
}
