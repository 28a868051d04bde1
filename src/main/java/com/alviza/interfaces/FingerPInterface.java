/*
 * Sends fingerprint-module commands for one client, identified by the pid and uid given at
 * construction, through a bluetooth service object set by init, and routes the module's replies to
 * a registered FingerCallBack. Each command method builds an IMessage with the fingerprint main
 * type and a command subtype, sometimes with integer arguments. It returns the service's boolean
 * result, or false when no service is set or the remote call throws. Data such as version bytes or
 * user counts reaches the caller only through handleMessage, which decodes replies by subtype for
 * the callback. init must come before commands and registerCallBack before replies; otherwise
 * commands return false and replies are dropped.
 */
package com.alviza.interfaces;

import android.os.RemoteException;

import com.alviza.IBluetoothLeService;
import com.alviza.IMessage;
import com.alviza.utils.LogUtils;

public class FingerPInterface {
	
	/*MSG Type ctrl*/
	public static final int MSG_CTRL_INVALID = (0x00);
	public static final int MSG_CTRL_NORMAL_IMAGE = (0x01);
	public static final int MSG_CTRL_TS1012_IMAGE = (0x02);
	
	/*TS1012 message times*/
	public static final int TYPE_TS1012_MSG_INVALID = (0x00);     //!< invalid message
	/**
	 * Each command constant is sent as the IMessage subtype. Only some of them have a case in
	 * handleMessage, so replies to the others, such as GET_IMAGE or SET_UART_BAUD_RATE, are not
	 * forwarded.
	 */
	public static final int TYPE_TS1012_MSG_USER_REGISTER_SIMPLE = (0x01);   //!< 手机APP用户 1次或者根据用户设置专用注册一个用户
	public static final int TYPE_TS1012_MSG_USER_REGISTER_2_PRESS_1 = (0x02);//!< 手机APP用户 2次注册第一步
	public static final int TYPE_TS1012_MSG_USER_REGISTER_2_PRESS_2 = (0x03);//!< 手机APP用户 2次注册第二步
	public static final int TYPE_TS1012_MSG_USER_REGISTER_3_PRESS = (0x50);// 3次注册
	public static final int TYPE_TS1012_MSG_DEL_USER = (0x04);//!< 删除一个用户
	public static final int TYPE_TS1012_MSG_DEL_ALL_USER = (0x05);//!< 删除所有用户
	public static final int TYPE_TS1012_MSG_RSET_MODE = (0x06);//!< reset MODE for KW
	public static final int TYPE_TS1012_MSG_AUTO_CALI_LIGHT = (0x07);//!< 自动校准消光
	public static final int TYPE_TS1012_MSG_SET_NUM = (0x08);//!< 配置门锁密码用户个数
	public static final int TYPE_TS1012_MSG_GET_USER_NUM = (0x09);//!< 获取用户个数
	public static final int TYPE_TS1012_MSG_GET_USER_ROLE = (0x0A);//!< 获取用户权限
	public static final int TYPE_TS1012_MSG_GET_UNUSE_ID = (0x0D);//!< 获取未使用ID
	public static final int TYPE_TS1012_MSG_FINGER_COMP_WITH_ID = (0x0B);//!< 一对一进行比对
	public static final int TYPE_TS1012_MSG_FINGER_COMP_WITH_ALLUSER = (0x0C);//!< 一对多
	public static final int TYPE_TS1012_MSG_SET_UART_BAUD_RATE = (0x21); // 配置串口波特率
	public static final int TYPE_TS1012_MSG_GET_VERSION = (0x26);//!<获取版本信息
	public static final int TYPE_TS1012_MSG_GET_IMAGE = (0x23);//获取图像
	public static final int TYPE_TS1012_MSG_GET_IMAGE_FEATURE = (0x22);//获取图像特征
	public static final int TYPE_TS1012_MSG_SAVE_FLASH_FINGER_FEATURE = (0x41);//保存一个用户在flash中
	public static final int TYPE_TS1012_MSG_COMP_FLASH_FINGER_FEATURE = (0x42);//将内从中特征匹配flash中所有指纹
	public static final int TYPE_TS1012_MSG_COMP_FLASH_ALL_FINGER_FEATURE = (0x43);//闪存中与所有指纹的比较
	public static final int TYPE_TS1012_MSG_COMP_COLLECT_FINGER_FEATURE = (0x44);//收集并匹配指纹特征
	public static final int TYPE_TS1012_MSG_GET_GRAY = (0x29);//获取灰阶图
	public static final int TYPE_TS1012_MSG_SET_REGISTER_MODE = (0x2D);//设置注册模式
	public static final int TYPE_TS1012_MSG_SET_COMP_GRADE = (0x28);//配置匹配/插入等级
	public static final int TYPE_TS1012_MSG_GET_USER_FEATURE = (0x31); //获取指纹库中指定用户的指纹特征
	public static final int TYPE_TS1012_MSG_GET_USER_ID_ROLE = (0x2B); //读出所有用户的ID
	public static final int TYPE_TS1012_MSG_OTA = (0x52);   //!<for ts1012 ota
	
	/*ack*/
	public static final int ACK_SUCCESS = (0);
	/**
	 * Ack codes are read from index 1 of a reply's integer array in handleMessage. ACK_FAIL is
	 * also the status reported when a reply carries no integer array.
	 */
	public static final int ACK_FAIL = (1);
	public static final int ACK_FULL =(2);
	public static final int ACK_NOUSER =(5); 
	public static final int ACK_USER_EXIST =  (7);
	public static final int ACK_TIMEOUT =   (8);
	public static final int ACK_COMP_FAIL =(9);
	
	
	/*user reg step*/
	public static final int TYPE_TS1012_MSG_USER_REGISTER_RSP1_ACK = (0x01);
	public static final int TYPE_TS1012_MSG_USER_REGISTER_RSP2_ACK = (0x02);
	public static final int TYPE_TS1012_MSG_USER_REGISTER_RSP3_ACK = (0x03);
	
	/**
	 * Null until init. Every command checks it under lock and returns false while it is null;
	 * cancel does nothing in that case.
	 */
	private IBluetoothLeService mIBluetoothLeService = null;
	/**
	 * Guards mIBluetoothLeService and serializes command sends from this instance.
	 * registerCallBack and handleMessage do not take it.
	 */
	private final Object lock = new Object();
	/**
	 * Passed unchanged to the service with every command, alongside the per-call device id.
	 */
	int client_pid = 0;
	int client_uid = 0;
	
	
	/**
	 * Target for decoded replies. While it is null, handleMessage discards every reply.
	 */
	private FingerCallBack mFingerCallBack = null;
	
	/**
	 * Only records the client ids. The instance cannot send anything until init supplies the
	 * service.
	 */
	public FingerPInterface(int pid, int uid){
		client_pid = pid;
		client_uid = uid;
	}
	
	/**
	 * Replaces any earlier callback. An instance holds one callback, so registering a second one
	 * stops the first from receiving replies.
	 */
	public void registerCallBack(FingerCallBack callBack)
	{
		mFingerCallBack = callBack;
	}
	
	/**
	 * Can be called again to swap the service. Because it takes the lock, a command already in
	 * progress finishes with the old service before the swap.
	 */
	public void init(IBluetoothLeService mLeService){
		synchronized (lock) {
			mIBluetoothLeService = mLeService;
		}
	}
	
	/**
	 * cancel operation
	 *
	 */
	public void cancel(int device_id){
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// Sends subtype 0, the same value as TYPE_TS1012_MSG_INVALID, with no
					// arguments. The method returns nothing, so a failure here is only printed.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, 0);
					mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * config baudrate for device uart
	 * 
	 */
	public boolean setBaudRate(int baudrate, int device_id){
		synchronized (lock) {
			// Stays false unless the service returns true; a RemoteException also leaves it false.
			boolean status = false;
			if (mIBluetoothLeService != null){
				try {
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_SET_UART_BAUD_RATE);
					// Argument layout: mIntMsg[0] holds the requested rate, passed through without
					// range checks.
					mIMessage.mIntMsg = new int[1];
					mIMessage.mIntMsg[0] = baudrate;
					status = mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return status;
		}
	}
	
	/**
	 * register a user with the given role
	 * 
	 */
	public boolean registerUser(int user_id, int uc_role, int device_id){
		synchronized (lock) {
			boolean status = false;
			if (mIBluetoothLeService != null){
				try {
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_USER_REGISTER_SIMPLE);
					// Two arguments in fixed order, id then role. For example, registerUser(12, 1,
					// d) sends mIntMsg {12, 1}.
					mIMessage.mIntMsg = new int[2];
					mIMessage.mIntMsg[0] = user_id;
					mIMessage.mIntMsg[1] = uc_role;
					status = mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return status;
		}
	}
	
	/**
	* compare curren t finger with a id
	* 
	*/
	public boolean match(int user_id, int device_id){
		synchronized (lock) {
			boolean status = false;
			if (mIBluetoothLeService != null){
				try {
					// Only the stored user id goes into mIntMsg[0]. The outcome comes back later
					// in a command-status reply with this subtype.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_FINGER_COMP_WITH_ID);
					mIMessage.mIntMsg = new int[1];
					mIMessage.mIntMsg[0] = user_id;
					status = mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return status;
		}
	}
	
	
	/**
	* compare current finger with all users
	* 
	*/
	public boolean multiMatch(int device_id){
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// No arguments are attached. Any matched id arrives in a reply decoded by
					// handleMessage's command-status case.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_FINGER_COMP_WITH_ALLUSER);
					return mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	* delete user from flash
	* 
	*/
	public boolean deleteUser(int user_id, int device_id){
		synchronized (lock) {
			boolean status = false;
			if (mIBluetoothLeService != null){
				try {
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_DEL_USER);
					mIMessage.mIntMsg = new int[1];
					mIMessage.mIntMsg[0] = user_id;
					status = mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return status;
		}
	}
	
	/**
	* get user number
	* 
	*/
	public boolean getUserNum(int device_id)
	{
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// The count is not returned here. The reply with this subtype passes index 2
					// of its integer array to onUserNum.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_GET_USER_NUM);
					return mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	 * clear flash
	 */
	public boolean deleteAll(int device_id){
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// No arguments and no confirmation step; the reply reaches onCommadStatus the
					// same way as a single delete.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_DEL_ALL_USER);
					return mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	 * getVersion 
	 * 
	 */
	public boolean getVersion(int device_id){
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// The version bytes arrive later in the reply's mbyteMsg and are handed to
					// onVersion.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_GET_VERSION);
					return mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	 * request the image data
	 */
	public boolean getV5Fea(int device_id){
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// Sends the GET_IMAGE subtype. handleMessage has no case for it, so its reply
					// is not forwarded to the callback.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_GET_IMAGE);
					return mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	 * getUserFea 
	 * 
	 */
	public boolean getUserFea(int user_id, int device_id){
		synchronized (lock) {
			boolean status = false;
			if (mIBluetoothLeService != null){
				try {
					// The reply with this subtype passes its mbyteMsg to onUserFea.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_GET_USER_FEATURE);
					mIMessage.mIntMsg = new int[1];
					mIMessage.mIntMsg[0] = user_id;
					status = mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return status;
		}
	}
	
	/**
	 * getUsersId 
	 * 
	 */
	public boolean getUsersId(int device_id){
		synchronized (lock) {
			if (mIBluetoothLeService != null){
				try {
					// The reply passes its raw mbyteMsg to onUsersId; parsing is left to the
					// callback.
					IMessage mIMessage = new IMessage(IMessage.FINGER_PRINT_MAIN_TYPE, TYPE_TS1012_MSG_GET_USER_ID_ROLE);
					return mIBluetoothLeService.handleMessage(mIMessage, client_pid, client_uid, device_id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}
	
	/**
	 * Decodes one reply from the service and forwards it according to its subtype. It runs without
	 * the lock and reads mFingerCallBack as last set. Subtypes without a case are dropped, and so
	 * is every reply while no callback is registered.
	 */
	public void handleMessage(IMessage msg){
		if (null != mFingerCallBack){
			switch (msg.getSubType()) {
			// These replies share one layout: mIntMsg[1] is the ack code, [2] the user id when
			// present, and [3] the role when present. Index 0 is not read.
			case TYPE_TS1012_MSG_USER_REGISTER_SIMPLE:
			case TYPE_TS1012_MSG_DEL_USER:
			case TYPE_TS1012_MSG_DEL_ALL_USER:
			case TYPE_TS1012_MSG_FINGER_COMP_WITH_ID:
			case TYPE_TS1012_MSG_FINGER_COMP_WITH_ALLUSER:
			case TYPE_TS1012_MSG_USER_REGISTER_2_PRESS_1:
			case TYPE_TS1012_MSG_USER_REGISTER_2_PRESS_2:
			{
				int userid = 0;
				int role = 0;
				int cmdStatus = ACK_FAIL;
				// Trace: {x, 0, 12} gives status ACK_SUCCESS, user 12, role 0, and {x, 0, 12, 1}
				// adds role 1. A length-2 array leaves id and role at 0, and a null array reports
				// ACK_FAIL with id and role 0.
				if (msg.mIntMsg != null){
					cmdStatus = msg.mIntMsg[1];
					if (msg.mIntMsg.length ==3){
						userid = msg.mIntMsg[2];
					}
					else if (msg.mIntMsg.length >=4){
						userid = msg.mIntMsg[2];
						role = msg.mIntMsg[3];
					}
				}
				mFingerCallBack.onCommadStatus(msg.getSubType(), cmdStatus, userid, role);
				// Raw bytes, if any, are only logged, after the callback has returned.
				if (null != msg.mbyteMsg){
					LogUtils.b(msg.mbyteMsg);
				}
				break;
			}
			
			case TYPE_TS1012_MSG_GET_VERSION:
			{
				mFingerCallBack.onVersion(msg.mbyteMsg);
				break;
			}
			
			case TYPE_TS1012_MSG_GET_USER_NUM:
			{
				// Reads index 2 directly, so a count reply must carry at least three ints.
				mFingerCallBack.onUserNum(msg.mIntMsg[2]);
				break;
			}
			
			case TYPE_TS1012_MSG_GET_USER_FEATURE:
			{
				mFingerCallBack.onUserFea(msg.mbyteMsg);
				break;
			}
				
			case TYPE_TS1012_MSG_GET_USER_ID_ROLE:
			{
				mFingerCallBack.onUsersId(msg.mbyteMsg);
				break;
			}
			
			default:
				break;
			}
		}
	}
}
