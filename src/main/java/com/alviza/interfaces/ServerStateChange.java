/*
 * Callbacks for when the SDK connects to the service, receiving its manager, and when it
 * disconnects.
 */
package com.alviza.interfaces;

public interface ServerStateChange {
	/**
	 * SDK与服务连接成功之后会回调该方法。
	 * 
	 * @param mSystemKehdevManager.
	 *            SystemKehdevManager由服务返回，用于调用服务提供的相关接口
	 */
	public void onConnected(SystemKehdevManager mSystemKehdevManager);

	/**
	 * SDK与服务连接断开之后会回调该方法。
	 */
	public void onDisconnected();
}
