/*
 * Holds an integer message type with its byte payload, both set in the constructor and read by
 * getters.
 */
package com.lanvovel.base;

public class UsbWriteMsg {
    private int msgType = 0;
    byte[] msgByte = null;

    public UsbWriteMsg(int msgType, byte[] msgByte) {
        // Keeps the caller's array itself, so later changes to that array show through getMsgByte.
        this.msgByte = msgByte;
        this.msgType = msgType;
    }

    byte[] getMsgByte(){
        return msgByte;
    }

    int getmsgType(){
        return msgType;
    }

}
