/*
 * Runnable wrapper that records a status, a type and a device id, and delegates run to a wrapped
 * task.
 */
package com.obvabex.ledata;

public class KwBLERunnable implements Runnable {


    /**
     * These type constants are not final, so reassigning one changes the value for every reader.
     */
    public static int RUNALBE_TYPE_DEFAULT = 0;
    public static int RUNABLE_TYPE_REQ_MTU_SIZE = 3;

    public static final int INIT_STATUS = 0;
    public static final int PENDING_STATUS = 1;
    public static final int DEALING_STATUS = 2;
    public static final int FINISH_STATUS = 3;
    public static final int CANCEL_STATUS = 4;

    public Runnable mRunnable = null;
    /**
     * Starts at 0, which equals INIT_STATUS.
     */
    private int _status = 0;
    private int runable_type = RUNALBE_TYPE_DEFAULT;
    private int device_id = 0;
    public int  getDeviceId() {
        return device_id;
    }

    public void setDeviceId(int id){
        device_id = id;
    }

    public int  getRunnableType() {
        return runable_type;
    }

    public void setRunnableType(int type) {
        runable_type = type;
    }

    public void setRunnable(Runnable run) {
        this.mRunnable = run;
    }

    public void updataStatus(int status) {
        this._status = status;
    }

    public int getStatus() {
        return _status;
    }

    @Override
    public void run() {
        // The status reads DEALING_STATUS while the task runs. run never sets FINISH_STATUS, so
        // callers must set it with updataStatus; a null task changes only the status.
        updataStatus(DEALING_STATUS);
        if (mRunnable != null) {
            mRunnable.run();
        }
    }

}
