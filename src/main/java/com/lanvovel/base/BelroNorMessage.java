package com.lanvovel.base;

public class BelroNorMessage {
	public static final short UNKONW_TYPE 				= 0x00;
			
	public static final short WIFI_MONITOR_TYPE 		= 0x01;
	public static final short WIFI_MONITOR_STATUS_TYPE  = 0x02;
	
	public static final short FH_MONITOR_TYPE			= 0X03;
	public static final short FH_STATUS_TYPE			= 0X04;
	public static final short FH_MONITOR_STATUS_TYPE	= 0X05;
	public static final short FH_MONITOR_WAVE			= 0X06;
	
	public static final short DONGLE_ENCRYPTION_TYPE 	= 0X07;
    
    public static final short SENSORS_TEST_GAME_MODLE = 0X01; 	//轮询检测 仿真模式
    public static final short SENSORS_TEST_CUSTOM_MODLE = 0X02; //轮询检测 自发模式
    public static final short SENSORS_TEST_STOP = 0X03;			//停止所有模式 只检测RSSI
	
	public short  type = UNKONW_TYPE;
	
	public int packagenum = 0;
	public int length = 0;
	//---------------15 长度 数据收发包 回传数据解析  --------------------------
	public boolean    check15_len  = false;
	//无线适配器硬件版本信息：0 或 1 表示不同的硬件版本
	public int   auc_rf_hw_info_0 = -1;
	//加密信息 0 Dongle Bootloader运行正常；1 Dongle Bootloader密钥错误 2 Sensor 加密信息错误
	public int   auc_rf_hw_info_12 = -1;
	//---------------36 长度 监视信道 回传数据解析  --------------------------
	public boolean    check36_len  = false;
	public boolean    crs_check    =  false;
	public int rssi        = 0;
	public int fre_offset  = 0;
	public int fre_point   = 0;
	//--------------固定12 长度 回传数据解析  ----------------------------
	//fh_status
	public int fh_status     = 0;//无效
	public int fh_switch     = 0;
	public long delay        = 0L;
	
	public short uc_fh_monitor_swtich = -1;  //ble_usb_fh_monitor_switch_t 当前Dongle状态
	
	public short uc_fh_status = -1;		  //ble_usb_fh_work_status_t 当前跳频状态
	
	public int uc_current_freq = -1; 			/* 当前频点 */
	
	public int us_current_freq_rssi = -1; 		/* 当前频点的RSSI值 */
	
	public int us_avg_freq_rssi = -1; 			/* 当前频点的RSSI平均值 */
	
	public short uc_all_packets_status = -1; 	/* 是否所有频点丢包 1:是 0:否 */
	
	public int us_all_packets_num = -1; 		/* 所有频点丢包数 */
	
	public int us_invalid_packets_num = -1; 	/* 当前频点丢包数 */

	public int uc_rssi_abnormal_count = -1;	/* 当前频点特征值异常次数 */

	public int uc_new_hopping_freq = -1; 		/* 8 推荐频点 */

	public short uc_table_index = -1; 			/* 获取校正表起始频点 默认为27 */
	
	public short wifi_switch = -1; 
	
    public boolean isauth_suc = false;

	
    public int[] aus_rssi_value = new int[8];	/* 状态监控返回8个信道数据 */
	
	
	
	
}
