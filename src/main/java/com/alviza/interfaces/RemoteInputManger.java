/*
 * Routes remote key and sensor events to the registered listeners; each register call replaces the
 * earlier listener and clear drops both. Key events and most sensor readings go to the general
 * listener. Readings from the deputy remote are copied into a DHSensor for the deputy listener,
 * and fall back to the general listener when none is set. Events with no listener are only logged.
 */
package com.alviza.interfaces;

import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;
import com.alviza.utils.LogUtils;

/* hands the remotes' input events to the game's listeners */
public class RemoteInputManger {
	/* the deputy remote (P2), the id sendP2SensorsCtrl uses */
	public static final int DEPUTY_REMOTE_ID = 0x82;

	private RemoteInputListener mRemoteInputListener = null;
	private DeputyRemoteListener mDeputyRemoteListener = null;

	public void registerRemoteInputListener(RemoteInputListener listener) {
		mRemoteInputListener = listener;
	}

	public void registerDeputyRemoteListener(DeputyRemoteListener listener) {
		mDeputyRemoteListener = listener;
	}

	public void onKeyEvent(KwKeyEvent event) {
		if (mRemoteInputListener != null)
			mRemoteInputListener.onKwKeyEvent(event);
		else
			LogUtils.i("mRemoteInputListener == null key");
	}

	public void onSensorChanged(KwSensors event) {
		if (event.getDeviceId() == DEPUTY_REMOTE_ID && mDeputyRemoteListener != null) {
			DHSensor sensor = new DHSensor(event.getDeviceId());
			// Copy lengths come from the DHSensor arrays, so the event's arrays must be at least
			// as long.
			System.arraycopy(event.aValue, 0, sensor.aValue, 0, sensor.aValue.length);
			System.arraycopy(event.gValue, 0, sensor.gValue, 0, sensor.gValue.length);
			mDeputyRemoteListener.onDHKSensors(sensor);
		} else if (mRemoteInputListener != null) {
			mRemoteInputListener.onKwSensorChanged(event);
		} else
			LogUtils.i("mRemoteInputListener == null sensor");
	}

	public void clear() {
		mRemoteInputListener = null;
		mDeputyRemoteListener = null;
	}
}
