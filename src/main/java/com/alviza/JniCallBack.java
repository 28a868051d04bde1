package com.alviza;

interface JniCallBack {
       int onKeyEvent(int deviceId,int keycode,int flag);
       int onMessage(int msgType, int msgsubType, int moreinfo, int intMsg[], byte msgbyte[]);//可做为固件升级和固件版本等反馈消息的回调
       int onUpAudioData(byte[] buff, int len);//从手机端上传的音频数据
       int onDownAudioData(byte[] buff, int len);//下发到遥控端音频数据的回调
       int onSensorsEvent(float ax, float ay, float az, float gx, float gy, float gz, int device_id);
       int onMouseResolution(int wr, int hr);
       int onCommMessage(byte[] msg, int len, int flag);
       int onRemoteResponse(int responseMsg,int deviceId, int arg1);
       int onRemoteStrResponse(byte[] responseMsg, int deviceId, int arg1);
}
