/*
 * Declares callbacks that receive key, message, audio, sensor, mouse-resolution and command or
 * response data. Each callback is tagged with the device_id the data came from and returns an int.
 */
package com.alviza;

interface JniCallBack {
       int onKeyEvent(int code, int status, int device_id);
       int onMessage(int mainType, int subType, int device_id, int msgInt[], byte msgByte[]);//可做为固件升级和固件版本等反馈消息的回调
       int onUpAudioData(byte[] audioData, int device_id);//从手机端上传的音频数据
       int onDownAudioData(byte[] audioData, int device_id);//下发到遥控端音频数据的回调
       int onSensorsEvent(float ax, float ay, float az, float gx, float gy, float gz, int device_id);
       int onMouseResolution(int value, int device_id);
       int onCommMessage(byte[] cmdData, int event, int device_id);
       int onRemoteResponse(int event, int arg, int device_id);
       int onRemoteStrResponse(byte[] data, int event, int device_id);
}
