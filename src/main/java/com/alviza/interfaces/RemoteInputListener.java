/*
 * Callback contract with one handler for KwSensors events and one for KwKeyEvent events.
 */
package com.alviza.interfaces;

import com.alviza.KwKeyEvent;
import com.alviza.KwSensors;

public interface RemoteInputListener {
	public void onKwSensorChanged(KwSensors event);
	public void onKwKeyEvent(KwKeyEvent event);
}
