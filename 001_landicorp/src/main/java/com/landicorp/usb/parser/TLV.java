package com.landicorp.usb.parser;

import java.util.ArrayList;

/**
 * One TLV record: a type byte, a two-byte big-endian length, then that many data bytes.
 */
public class TLV {

    private static final String TAG = "UsbManager_TLV";

    /**
     * Tag for PAR Message
     */
    public static final byte TLV_TYPE_PAR = 0x10;
    /**
     * Tag for Data Message
     */
    public static final byte TLV_TYPE_DATA = 0x11;
    /**
     * Tag MSG Message
     */
    public static final byte TLV_TYPE_MESSAGE = 0x12;
    /**
     * Tag for Debug Message
     */
    public static final byte TLV_TYPE_DEBUG = 0x13;
    /**
     * Tag for ACK Message
     */
    public static final byte TLV_TYPE_ACK = 0x14;
    /**
     * Tag for NAK Message
     */
    public static final byte TLV_TYPE_NAK = 0x15;
    /**
     * Tag for Transaction Cancellation
     *
     */
    public static final byte TLV_TYPE_CANCEL = 0x16;

    private byte mType = 0;
    private int mLength = 0;
    private byte[] mData = new byte[0];


    @SuppressWarnings("boxing")
    public TLV(ArrayList<Byte> dataList) {
        // A null list or one shorter than 3 bytes leaves type 0, length 0 and an empty data array.
        if (dataList == null || dataList.size() < 3) {
            return;
        }
        // get Type byte
        mType = (byte) (dataList.get(0).byteValue());
        // get Length bytes
        mLength = (((dataList.get(1).byteValue() << 8) & 0xff00) | ((dataList.get(2)) & 0xff));
        // The length is unsigned big-endian over bytes 1 and 2, range 0 to 65535. For example,
        // bytes 0x01 0x02 give 258.
        mLength=mLength&0xffff;
        // get data bytes
        mData = new byte[mLength];


        for (int i = 0; i < mLength; i++) {
            // If the list holds fewer than length + 3 bytes, the missing data bytes stay zero.
            // Bytes beyond the declared length are ignored.
            if (i + 3 < dataList.size()) {
                mData[i] = dataList.get(3 + i).byteValue();
            }
        }
    }

    /**
     * @return the type
     */
    public byte getType() {
        return mType;
    }

    /**
     * @param type the type to set
     */
    public void setType(byte type) {
        this.mType = type;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return mLength;
    }

    /**
     * @param length the length to set
     */
    public void setLength(int length) {
        // Changes only the stored length. The data array is not resized.
        this.mLength = length;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * @param data the data to set
     */
    public void setdata(byte[] data) {
        // A null argument leaves both length and data unchanged. Otherwise data holds a copy of
        // the argument.
        if (data == null) {
            return;
        }
        mLength = data.length;
        mData = new byte[data.length];
        for (int i = 0; i < mLength; i++) {
            mData[i] = data[i];
        }
    }

}
