/*
 * Holds a HID device's product and vendor IDs, fixed at construction, and its in and out max
 * packet sizes, which stay at 32 unless the four-argument constructor or the setters change them.
 */
package com.lanvovel.base;

public class UsbHidInfo {
	private int productid;
	private int vendroid;
	private int inmaxpacketsize = 32;
	private int outmaxpacketsize = 32;
	
	public UsbHidInfo (int pid,int vid)
	{
		productid = pid;
		vendroid = vid;
	}
	
	public UsbHidInfo (int pid,int vid,int in_size,int out_size)
	{
		productid = pid;
		vendroid = vid;
		inmaxpacketsize = in_size;
		outmaxpacketsize = out_size;
	}
	
	public int  getProductId()
	{
		return productid;
	}
	
	public int getVendorId()
	{
		return vendroid;
	}
	
	public void setInMaxPacketSize(int size)
	{
		inmaxpacketsize = size;
	}
	
	public  void setOutMaxPacketSize(int size)
	{
		outmaxpacketsize = size;
	}
	
	public  int getInMaxPacketSize()
	{
		return inmaxpacketsize ;
	}
	
	
	public  int  getOutMaxPacketSize()
	{
		return outmaxpacketsize ;
	}
}
