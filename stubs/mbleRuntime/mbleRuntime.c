/*
 * Stand-in for mbleRuntime, the remote's closed native driver library that
 * com.alviza.SdkJniImp loads. No device is there: every native that the Java
 * code calls does nothing and answers false/0. A test plays the runtime's part
 * by calling SdkJniImp's callbacks (onKeyEvent, onMessage, ...).
 */
#include <jni.h>

#define FN(name) Java_com_alviza_SdkJniImp__1##name

JNIEXPORT void JNICALL FN(Native_1init)(JNIEnv *env, jclass cls, jobject cb) {}
JNIEXPORT jboolean JNICALL FN(OpenTouchDev)(JNIEnv *env, jclass cls, jint w, jint h) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(HandleTouch)(JNIEnv *env, jclass cls, jint action, jint x, jint y, jint btn, jint dev) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(AdjuestMouse)(JNIEnv *env, jclass cls, jint dpi, jint offset) { return 0; }
JNIEXPORT void JNICALL FN(CloseTouchDev)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL FN(ConnNotify)(JNIEnv *env, jclass cls, jint state) {}
JNIEXPORT void JNICALL FN(DeviceDisconnect)(JNIEnv *env, jclass cls, jint dev) {}
JNIEXPORT void JNICALL FN(SetRemoteKeyMode)(JNIEnv *env, jclass cls, jint dev, jint mode) {}
JNIEXPORT void JNICALL FN(SetAudioFreq)(JNIEnv *env, jclass cls, jint dev, jint freq) {}
JNIEXPORT jint JNICALL FN(SetRemoteWorkModel)(JNIEnv *env, jclass cls, jint dev, jint md) { return 0; }
JNIEXPORT jint JNICALL FN(EnableVoice)(JNIEnv *env, jclass cls, jboolean enable, jint dev) { return 0; }
JNIEXPORT jint JNICALL FN(EnableReadSensors)(JNIEnv *env, jclass cls, jboolean enable, jint dev) { return 0; }
JNIEXPORT void JNICALL FN(EnableCaptureKey)(JNIEnv *env, jclass cls, jboolean enable, jint dev) {}
JNIEXPORT void JNICALL FN(RemoteSensorsCtrl)(JNIEnv *env, jclass cls, jint dev, jint cmd, jint value) {}
JNIEXPORT void JNICALL FN(StartFindMe)(JNIEnv *env, jclass cls, jint dev, jint time) {}
JNIEXPORT jboolean JNICALL FN(GetOpenUinputSatus)(JNIEnv *env, jclass cls, jint dev) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(setAxisOrtn)(JNIEnv *env, jclass cls, jint axis, jint invert, jint value) {}
JNIEXPORT jboolean JNICALL FN(isConnectedBTMic)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(Decompress)(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jint count) {}
JNIEXPORT void JNICALL FN(ReSetEncode)(JNIEnv *env, jclass cls, jint type) {}
JNIEXPORT void JNICALL FN(WriteBTMic)(JNIEnv *env, jclass cls, jbyteArray data, jint count) {}
JNIEXPORT void JNICALL FN(DataHandle)(JNIEnv *env, jclass cls, jbyteArray data, jint count) {}
JNIEXPORT jboolean JNICALL FN(sbc_1decode)(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(HandleMessage)(JNIEnv *env, jclass cls, jobject msg) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(RespActive)(JNIEnv *env, jclass cls, jint btn, jint voice, jint dev) {}
