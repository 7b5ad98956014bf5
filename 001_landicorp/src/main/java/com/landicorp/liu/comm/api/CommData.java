/*
 * Carries one message: a type byte, a byte payload, a frame number and a flag that marks the last
 * frame.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

public class CommData {
    private byte Type; // 数据类型
    private List<Byte> Data; // 数据
    private int mFrameNum; // 当前帧号
    private boolean mFrameOver; // 当前帧是否结束

    public CommData(byte type, List<Byte> data) {
        Type = type;
        // 类型为65或78时不携带数据
        if ((Type != 65) && (Type != 78)) {
            Data = data;
        } else {
            Data = null;
        }
    }

    /**
     * Creates type 65 with no data; the frame number starts at 0 and the flag at false.
     */
    public CommData() {
        Type = 65;
        Data = null;
    }

    public byte getType() {
        return Type;
    }

    public void setType(byte type) {
        Type = type;
    }

    public void setData(List<Byte> data) {
        Data = data;
    }

    public List<Byte> getData() {
        return Data;
    }

    public int getFrameNum() {
        return mFrameNum;
    }

    public void setFrameNum(int frameNum) {
        mFrameNum = frameNum;
    }

    public boolean isFrameOver() {
        return mFrameOver;
    }

    public void setFrameOver(boolean bIsOver) {
        mFrameOver = bIsOver;
    }
}
