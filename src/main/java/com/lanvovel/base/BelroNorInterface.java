package com.lanvovel.base;

public interface BelroNorInterface {
	public int readFreqStatus();
	//0 = auto
	//1 = One
	//2 = Static
	//3 = Reset
	//4 = MAX_FREQ
	public int setFreqStatus(int type);
	
	/**频率切换拨码开关
	*0 显示未初始化
	*1 Auto模式（上电第一次进入Auto 第几信道）
	*2 上电第一次进入Auto 第0信道
	*3  上电第一次进入Auto 第1信道
	*4  上电第一次进入Auto 第2信道
	*5  上电第一次进入Auto 第3信道
	*6  上电第一次进入Auto 第4信道
	*7  上电第一次进入Auto 第5信道
	*8  上电第一次进入Auto 第6信道
	*9  上电第一次进入Auto 第7信道
	*10 上电第一次进入Auto 第8信道
	*11 上电第一次进入Auto 第9信道
	*/
	public int readPD();
	public int setPD(int pd);
	
	//0=关闭
	//1=打开
	public int setWifiSwitch(int type);
	public int readWifiStatus();
	
	/**
	 * 安全认证
	 * 安全认证步骤 
	 * 1. 请求随机序列 然后APP发一串Hash值 
	 * 2. 确定Hash值计算正确后 发{0xA5,0x00,0x85,0x00} 升级认证成功
	 * 3. 发{0xA5,0x00,0x85,0x01} 让升级代码更新拨码开关等参数
	 */
	public int deviceAuth();
	
	/**
	 * 	   轮询监视 
	 *
	 * 	   0 关闭 
	 *  1 打开 开始检测
	 *  2 sensors 第一个工作区
	 * 	 3 sensors 第二个工作区
	 * 	 4 sensors 第三个工作区
	 * 	 5 sensors 第四个工作区
	 * 	 6 sensors 第五个工作区
	 * 	 7 sensors 第六个工作区
	 * 	 8 sensors 第七个工作区
	 *   9 sensors 第八个工作区
	 * @param type 监视信道 0 关闭 2-9 A1(12,13)-A8(19,20)
	 */
	public int setMonitorFreqStatus(int type);
	public void uartTest(boolean open);
	
}
