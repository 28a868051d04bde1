/*
 * Passes payment orders between app components as Android broadcasts. A JPaymentOrder holds eight
 * string fields and converts to and from a Bundle keyed by the public constants. JPaymentSender
 * puts that Bundle into an Intent with the request or reply action and broadcasts it through the
 * Context passed to the constructor. JPaymentReceiver registers for both actions, rebuilds the
 * order from the extras and hands it to a JPaymentListener. StartServer must run before
 * StopServer, which unregisters the receiver it created.
 */
package com.gardetia.v5.znds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class JPaymentManager {

	/**
	 * These are the Bundle keys for the order fields; the Request and Reply values below also
	 * serve as broadcast action names, so sender and receiver must use identical strings.
	 */
	public static final String JPaymentManager_Order_OrderId = "JPaymentManager_Order_OrderId";
	public static final String JPaymentManager_Order_UserId = "JPaymentManager_Order_UserId";
	public static final String JPaymentManager_Order_ItemName = "JPaymentManager_Order_ItemName";
	public static final String JPaymentManager_Order_ItemDescribe = "JPaymentManager_Order_ItemDescribe";
	public static final String JPaymentManager_Order_HttpCallback = "JPaymentManager_Order_HttpCallback";
	public static final String JPaymentManager_Order_Price = "JPaymentManager_Order_Price";
	public static final String JPaymentManager_Order_GoodsId = "JPaymentManager_Order_GoodsId";
	public static final String JPaymentManager_Order_Request = "JPaymentManager_Order_Request";
	public static final String JPaymentManager_Order_Reply = "JPaymentManager_Order_Reply";
	public static final String JPaymentManager_Order_Status = "JPaymentManager_Order_Status";
	
	/**
	 * Gates the debug logging in the constructor, SetPaymentData and StopServer; the two Send
	 * methods log without checking it.
	 */
	private static boolean D = true;
	private static String TAG =  "++JPaymentManager++";
	/**
	 * Shared by the inner sender and receiver, which are non-static and reach it through their
	 * outer instance.
	 */
	private Context mContext = null;
	
	public JPaymentManager(Context context) {
		if (D) {
			Log.e(TAG, " +++ JPaymentManager +++ ");
		}
		mContext = context;
	}
	
	/**
	 * The receiver calls onRequestPayment for the request action and onReplyPayment for the reply
	 * action.
	 */
	public interface JPaymentListener {
		void onRequestPayment(JPaymentOrder data);
		void onReplyPayment(JPaymentOrder data);
	}
	public JPaymentOrder GetPaymentOrder()
	{
		return new JPaymentOrder();
	}
	public JPaymentSender GetPaymentSender()
	{
		return new JPaymentSender();
	}
	/**
	 * Builds a new order and sender on each call and broadcasts at once; Status is sent but left
	 * out of the log line.
	 */
	public void SendRequestPayBroadCast(String OrderID,String UserID,String ItemName,String ItemDescribe,String HttpCallback,String Price,String GoodsID,String Status) {
		JPaymentOrder pay_data = GetPaymentOrder();
		Log.e(TAG, "OrderID : " + OrderID + " UserID : " + UserID + " ItemName : " + ItemName + " ItemDescribe : " + ItemDescribe + " HttpCallback : " + HttpCallback + " Price " + Price + " GoodsID " + GoodsID);
		pay_data.SetPaymentData(OrderID, UserID, ItemName, ItemDescribe, HttpCallback, Price, GoodsID, Status);
		GetPaymentSender().SendPaymentRequest(pay_data);
	}
	
	/**
	 * Same steps as the request path, but broadcast under the reply action.
	 */
	public void SendReplyPayBroadCast(String OrderID,String UserID,String ItemName,String ItemDescribe,String HttpCallback,String Price,String GoodsID,String Status) {
		JPaymentOrder pay_data = GetPaymentOrder();
		Log.e(TAG, "OrderID : " + OrderID + " UserID : " + UserID + " ItemName : " + ItemName + " ItemDescribe : " + ItemDescribe + " HttpCallback : " + HttpCallback + " Price " + Price + " GoodsID " + GoodsID);
		pay_data.SetPaymentData(OrderID, UserID, ItemName, ItemDescribe, HttpCallback, Price, GoodsID, Status);
		GetPaymentSender().SendPaymentReply(pay_data);
	}
	
	/**
	 * An inner class, so each order is tied to a JPaymentManager instance.
	 */
	public class JPaymentOrder
	{
		/**
		 * Fields start as empty strings, so an order that is never filled still yields a Bundle
		 * with all eight keys.
		 */
		public String m_OrderId = "";
		public String m_UserId = "";
		public String m_ItemName = "";
		public String m_ItemDescribe = "";
		public String m_HttpCallback = "";
		public String m_Price = "";
		public String m_GoodsId = "";
		public String m_Status = "";
		public JPaymentOrder()
		{
		}
		/**
		 * Values are stored as given, nulls included.
		 */
		public void SetPaymentData(String OrderID,String UserID,String ItemName,String ItemDescribe,String HttpCallback,String Price,String GoodsID,String Status) {
			m_OrderId = OrderID;
			m_UserId = UserID;
			m_ItemName = ItemName;
			m_ItemDescribe = ItemDescribe;
			m_HttpCallback = HttpCallback;
			m_Price = Price;
			m_GoodsId = GoodsID;
			m_Status = Status;
			if (D) {
				Log.e(TAG, "OrderID : " + OrderID + " UserID : " + UserID + " ItemName : " + ItemName + " ItemDescribe : " + ItemDescribe + " HttpCallback : " + HttpCallback + " Price " + Price + " GoodsID " + GoodsID);
			}
		}

		/**
		 * Each of the eight fields goes under its matching constant key, which FromBundle reads
		 * back.
		 */
		public Bundle ToBundle() {
			Bundle bundle = new Bundle();
			bundle.putString(JPaymentManager_Order_OrderId, m_OrderId);
			bundle.putString(JPaymentManager_Order_UserId, m_UserId);
			bundle.putString(JPaymentManager_Order_ItemName, m_ItemName);
			bundle.putString(JPaymentManager_Order_ItemDescribe, m_ItemDescribe);
			bundle.putString(JPaymentManager_Order_HttpCallback, m_HttpCallback);
			bundle.putString(JPaymentManager_Order_Price, m_Price);
			bundle.putString(JPaymentManager_Order_GoodsId, m_GoodsId);

			bundle.putString(JPaymentManager_Order_Status, m_Status);
			return bundle;
		}

		/**
		 * Bundle.getString with a default returns "" when a key is missing or mapped to null, so a
		 * null OrderID sent through ToBundle arrives here as "".
		 */
		public void FromBundle(Bundle bundle) {
			m_OrderId = bundle.getString(JPaymentManager_Order_OrderId, "");
			m_UserId = bundle.getString(JPaymentManager_Order_UserId, "");
			m_ItemName = bundle.getString(JPaymentManager_Order_ItemName, "");
			m_ItemDescribe = bundle.getString(JPaymentManager_Order_ItemDescribe, "");
			m_HttpCallback = bundle.getString(JPaymentManager_Order_HttpCallback, "");
			m_Price = bundle.getString(JPaymentManager_Order_Price, "");
			m_GoodsId = bundle.getString(JPaymentManager_Order_GoodsId, "");
			
			m_Status = bundle.getString(JPaymentManager_Order_Status, "");
		}

	}

	public class JPaymentSender {
		
		/**
		 * The Intent names only an action, so every receiver registered for that action gets it.
		 */
		public void SendPaymentRequest(JPaymentOrder data) {

			Intent intent = new Intent();
			intent.setAction(JPaymentManager_Order_Request);
			intent.putExtras(data.ToBundle());
			mContext.sendBroadcast(intent);
		}

		public void SendPaymentReply(JPaymentOrder data) {

			Intent intent = new Intent();
			intent.setAction(JPaymentManager_Order_Reply);
			intent.putExtras(data.ToBundle());
			mContext.sendBroadcast(intent);
		}

	}

	public JPaymentReceiver GetPaymentReceiver(JPaymentListener listen) {
		return new JPaymentReceiver(listen);
	}
	

	public class JPaymentReceiver {

		public BroadcastReceiver mBroadcastReceiver;
		public JPaymentListener mPaymentListener = null;
		
		public JPaymentReceiver(JPaymentListener listen) {
			mPaymentListener = listen;
		}
		
		/**
		 * Handles both actions with one receiver, which is stored in mBroadcastReceiver so
		 * StopServer can unregister it.
		 */
		public void StartServer() {

			mBroadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					final String action = intent.getAction();
					// Intents with a null action or an unmatched action are ignored.
					if (action != null) {
						if (action.equals(JPaymentManager_Order_Request)) {
							Bundle bundle = intent.getExtras();
							// An intent without extras is dropped, and the listener is not called.
							if (bundle != null) {
								JPaymentOrder data = new JPaymentOrder();
								data.FromBundle(bundle);
								// A null listener means that orders are parsed and then discarded.
								if (mPaymentListener != null) {
									mPaymentListener.onRequestPayment(data);
								}
							}
						} else if (action.equals(JPaymentManager_Order_Reply)) {
							Bundle bundle = intent.getExtras();
							if (bundle != null) {
								JPaymentOrder data = new JPaymentOrder();
								data.FromBundle(bundle);
								if (mPaymentListener != null) {
									mPaymentListener.onReplyPayment(data);
								}
							}
						}
					}

				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(JPaymentManager_Order_Request);
			filter.addAction(JPaymentManager_Order_Reply);
			// From here on the receiver stays registered on mContext until StopServer runs.
			mContext.registerReceiver(mBroadcastReceiver, filter);

		}

	
		/**
		 * Must follow StartServer; Android throws IllegalArgumentException when asked to
		 * unregister a receiver that is not registered.
		 */
		public void StopServer() {
			if (D) {
				Log.e(TAG, " ----- BroadcastReceiver --- StopServer");
			}
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
	}
}
