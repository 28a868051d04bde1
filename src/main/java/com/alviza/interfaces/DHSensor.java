/*
 * Holds one sensor reading: an id set only at construction, plus publicly writable version,
 * key-mask and three-element value fields.
 */
package com.alviza.interfaces;

/*sensor data format*/
public class DHSensor {

	private int device_id = 0;
	public byte mainVersion=1;
	public byte subVersion=1;
	public short KeyMask=0;
	public float aValue[]=new float[3];
	public float gValue[]=new float[3];
	
	public DHSensor(int id){
		device_id = id;
	}
	
	public int getDeviceId() {
		return device_id;
	}
}
