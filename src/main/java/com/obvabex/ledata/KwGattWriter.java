/*
 * Serializes writes to one GATT characteristic. Callers queue commands or raw data through
 * writeGattData, and the data handler polls isWriteable and calls run. Each run writes one item
 * and then blocks further writes until the GATT write callback arrives or a timer posted with a
 * 6000 delay fires. Acknowledgements from the remote side reach the queue through
 * onRemoteResponse.
 */
package com.obvabex.ledata;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.alviza.CommEvent;
import com.alviza.KwBleEvHandler;
import com.alviza.Ledev.KwBLEGattCallback;
import com.alviza.SdkJniImp;
import com.alviza.utils.KwBLEUtils;
import com.alviza.utils.LogUtils;

public class KwGattWriter implements Runnable {

    public static final int COM_NOTIFY_TYPE = 1;
    public static final int COM_FINDME_TYPE = 2;
    public static final int TYPE_MSG_IR_DATA_RSP = 0x08;
    public static final int COM_MIC_CTRL_TYPE = 6;

	private BluetoothGattCharacteristic mcharacteristic = null;
	private BluetoothGatt mbluetoothgatt = null;
	private final Object writelock = new Object();
    KwGattWriteQueue mKwGattWriteQueue = null;
    private KwBleEvHandler mKwBleEvHandler = null;
    private KwBLEGattCallback mKwBLEGattCallback = null;

	public KwGattWriter(KwBleEvHandler mKwBleEvHandler, BluetoothGattCharacteristic characteristic,
			BluetoothGatt bluetoothgatt, KwBLEGattCallback mKwBLEGattCallback) {
		mcharacteristic = characteristic;
		mbluetoothgatt = bluetoothgatt;
		this.mKwBleEvHandler = mKwBleEvHandler;
        this.mKwBLEGattCallback = mKwBLEGattCallback;
        mKwGattWriteQueue = new KwGattWriteQueue();
	}
    private boolean isWriteWaited = false;

    /**
     * Writable only when something is queued and no write is still awaiting its callback or
     * timeout.
     */
    public boolean isWriteable() {
        return mKwGattWriteQueue.isHaveMessage() && !isWriteWaited;
    }

	@Override
	public void run() {
		// Commands take priority over raw data. A notify command reports success or failure counts
		// to the GATT callback. An IR response command is moved into the raw-data queue and then
		// falls through to send the next raw chunk. Any other command is written directly.
		CommEvent comm = mKwGattWriteQueue.getCommand();
		if (comm != null) {

			if (comm.Event_type ==COM_NOTIFY_TYPE) {
				if (bluetoothGattWrite(comm.Comm, true)) {
					comm.SuccTimes++;
					mKwBLEGattCallback.notifysendstatus(true, comm.Event_type, comm.SuccTimes);
				} else {
					comm.FailedTimes++;
					mKwBLEGattCallback.notifysendstatus(false, comm.Event_type, comm.FailedTimes);
				}
				return;
			} else {
				if (TYPE_MSG_IR_DATA_RSP == comm.Event_type) {
					mKwGattWriteQueue.addByteAData(comm.Comm);
				} else {
					LogUtils.i("blewrite event = " + comm.Event_type + " " + mKwGattWriteQueue.getCommandSize());
					bluetoothGattWrite(comm.Comm, true);
					return;
				}
			}
		}
		byte[] data = mKwGattWriteQueue.getByteAData();
		if (data != null) {
			bluetoothGattWrite(data, true);
		}
	}

	/**
	 * Cancels the pending timeout and reopens writing. Both steps run under writelock, so the
	 * callback cannot interleave with a write being issued.
	 */
	public void notifyGattWriteCallback()
	{
		synchronized (writelock) {
			mKwBleEvHandler.handleRemoveRunnable(writetimer);
			isWriteWaited = false;
		}
	}
	
	/**
	 * Timeout path: clears the wait flag so that writing resumes even if no write callback
	 * arrives.
	 */
	final Runnable writetimer = new Runnable() {
		@Override
		public void run() {
			synchronized (writelock) {
				isWriteWaited = false;
			}
		}
	};

	public void clearTask() {
		mKwGattWriteQueue.clear();
	}

	public void onRemoteResponse(int event) {
        mKwGattWriteQueue.onCommandAck(event);
	}

    /**
     * Audio open and close events are only logged here. Notify and IR response events join the
     * command queue with their event code, and everything else goes to the raw-data queue. Always
     * returns false.
     */
    public boolean writeGattData(byte[] data, int event) {
		if (KwBLEUtils.MSG_TYPE_AUDIO_OPEN == event || KwBLEUtils.MSG_TYPE_AUDIO_CLOSE == event) {
			LogUtils.v("btmic ctrl");
		} else {
			if (event == TYPE_MSG_IR_DATA_RSP || event == COM_NOTIFY_TYPE
					|| KwBLEUtils.MSG_TYPE_AUDIO_OPEN == event || KwBLEUtils.MSG_TYPE_AUDIO_CLOSE == event) {

                if(KwBLEUtils.MSG_TYPE_AUDIO_OPEN == event)
                {
                    CommEvent comm = mKwGattWriteQueue.getCommand();
                    if(comm!=null)
                    {
                        if(comm.Event_type == KwBLEUtils.MSG_TYPE_AUDIO_CLOSE)
                        {
                            mKwGattWriteQueue.onCommandAck(KwBLEUtils.MSG_TYPE_AUDIO_CLOSE);
                            LogUtils.v("remove close btmic command");
                        }
                    }
                }
                mKwGattWriteQueue.addCommand(data,event);
			} else {
                mKwGattWriteQueue.addByteAData(data);
			}
		}

		return false;
	}

	/**
	 * The timeout is posted before writing, and isWriteWaited is set even when writeCharacteristic
	 * fails, so a failed write also waits for the timer before the next write. Returns the
	 * platform's write result.
	 */
	public boolean bluetoothGattWrite(byte[] data, boolean isReponse) {
		boolean writeSuc = true;
		synchronized (mcharacteristic) {
			mcharacteristic.setValue(data);
			if (isReponse) {
				mcharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			} else {
				mcharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
			synchronized (writelock) {
				mKwBleEvHandler.handlePostRunnable(writetimer, 6000);
				writeSuc = mbluetoothgatt.writeCharacteristic(mcharacteristic);
				if (!writeSuc) {
					LogUtils.v("writeCharacteristic failed");
				}
				isWriteWaited = true;
			}
		}
		return writeSuc;
	}

	/**
	 * Forwards the connection notification to native code unless the current command from the
	 * queue is a notify command.
	 */
	public void notifyRemote() {
        CommEvent comm = mKwGattWriteQueue.getCommand();
		if (comm==null|| comm.Event_type != COM_NOTIFY_TYPE) {
			LogUtils.i("notify success notify remoute");
			SdkJniImp._ConnNotify(mKwBLEGattCallback.getKwBLEDevice().getDeviceId());
		}
	}
}
