/*
 * Callbacks reporting command status by sub-command, template and role, a user count, and raw byte
 * results.
 */
package com.alviza.interfaces;

public interface FingerCallBack {

	public void onCommadStatus(int subcmd, int status, int templateid, int role);

	public void onUserNum(int userNum);

	public void onVersion(byte[] version);

	public void onUserFea(byte[] feature);
	
	public void onUsersId(byte[] ids);

}
