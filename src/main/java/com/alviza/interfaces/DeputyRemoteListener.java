/*
 * Callback through which an implementer is handed DHSensor readings.
 */
package com.alviza.interfaces;

public interface DeputyRemoteListener {
	public void onDHKSensors(DHSensor sensor_info);
}
