/*
 * Builds and parses link frames laid out as STX, type, 16-bit big-endian frame number, 16-bit
 * big-endian length, data, LRC and an end byte, 8 bytes plus the data. The end byte is ETX for a
 * final frame or ETB when more follow. The sending constructor packs the fields into packData
 * through createCommPack, while the receiving one parses bytes with analyseCommData and keeps the
 * status for GetLastError. The LRC is the XOR of every byte from type through the end of the data,
 * so XORing those bytes with the stored LRC gives zero for an intact frame.
 */
package com.landicorp.robert.comm.link;

public class CommPackage {
    public static final int FRAME_SUCCESS = 0;
    public static final int FRAME_STX_ERROR = -1;
    public static final int FRAME_LENGTH_ERROR = -2;
    public static final int FRAME_TYPE_ERROR = -3;
    public static final int FRAME_LRC_ERROR = -4;
    public static final int FRAME_ETX_ERROR = -5;
    public static final int FRAME_IGNORE_ERROR = -6;
    public static final int FRAME_NUMBER_ERROR = -7;
    public static final int FRAME_PROTOCOL_ERROR = -8;
    public static final int FRAME_DATA_ERROR = -9;
    public static final int FRAME_NOT_OVER = -10;
    public static final int FRAME_REPEAT = -11;

    /**
     * These reuse values of the FRAME_ codes (-6 is both FRAME_IGNORE_ERROR and BIT_LENGTH_ERROR),
     * so a caller must know which family a status belongs to.
     */
    public static final int BIT_LENGTH_ERROR = -6;
    public static final int BIT_INVAILEDCHAR_ERROR = -7;
    public static final int BIT_STX_ERROR = -8;
    public static final int BIT_LRC_ERROR = -9;
    public static final int BIT_ETX_ERROR = -10;
    public static final int BIT_INVALID_DATA = -11;


    // frame definition
    public static final byte STX = (byte) 0x02;
    public static final byte ETB = (byte) 0x17;
    public static final byte ETX = (byte) 0x03;

    public static final byte ACK = (byte) 0x41;
    public static final byte NAK = (byte) 0x4E;
    public static final byte DATA = (byte) 0x44;
    public static final byte PARAMATER = (byte) 0x50;
    public static final byte CANCEL = (byte) 0x43;
    public static final byte SHUTDOWN = (byte) 0x53;
    public static final byte MESSAGE = (byte) 0x4D;

    /**
     * analyseCommData rejects any frame whose type byte is not in this list.
     */
    public static final byte[] COMMPACKTYPE = new byte[]{ACK, NAK, DATA, PARAMATER, CANCEL, SHUTDOWN, MESSAGE};

    /**
     * Stops early at the array end, so an overlong length just covers the rest, and a length of
     * zero or less returns 0. For {0x44, 0x00, 0x01} the result is 0x45.
     */
    public static byte CalcLRC(byte[] data, int pos, int length) {
        byte lrc = 0;
        int stopLen = pos + length;
        for (int iLoop = pos; iLoop < data.length && iLoop < stopLen; iLoop++) {
            lrc ^= data[iLoop];
        }

        return lrc;
    }

    public CommPackage() {
    }

    public CommPackage(byte[] commData, byte frameType, short frameNumber, boolean bUseETX) {
        createCommPack(commData, frameType, frameNumber, bUseETX);
    }

    public CommPackage(byte[] data) {
        mError = analyseCommData(data);
    }

    public int GetLastError() {
        return mError;
    }

    /**
     * A null payload gives length 0 and an 8-byte frame. For type DATA (0x44), number 1 and the
     * single data byte 0x10, the LRC is 0x44^0x00^0x01^0x00^0x01^0x10 = 0x54.
     */
    protected byte[] createCommPack(byte[] commData, byte frameType, short frameNumber, boolean bUseETX) {
        int iPos = 0;

        this.frameType = frameType;
        this.frameNumber = frameNumber;
        if (commData != null) {
            this.frameData = commData;
            this.frameLength = (short) this.frameData.length;
        } else {
            this.frameData = null;
            this.frameLength = 0;
        }

        if (bUseETX) this.frameETX = CommPackage.ETX;
        else this.frameETX = CommPackage.ETB;

        this.frameLRC = 0;
        this.frameLRC ^= this.frameType;
        this.frameLRC ^= (this.frameNumber >> 8) & 0xff;
        this.frameLRC ^= this.frameNumber & 0xff;
        this.frameLRC ^= (this.frameLength >> 8) & 0xff;
        this.frameLRC ^= this.frameLength & 0xff;
        if (frameData != null) this.frameLRC ^= CommPackage.CalcLRC(frameData, 0, frameData.length);

        packData = new byte[8 + this.frameLength];

        packData[iPos++] = this.frameSTX;
        packData[iPos++] = this.frameType;
        packData[iPos++] = (byte) ((this.frameNumber >> 8) & 0xff);
        packData[iPos++] = (byte) (this.frameNumber & 0xFF);

        packData[iPos++] = (byte) ((this.frameLength >> 8) & 0xff);
        packData[iPos++] = (byte) (this.frameLength & 0xFF);

        if (frameData != null) {
            System.arraycopy(frameData, 0, packData, iPos, frameData.length);
            iPos += frameData.length;
        }

        packData[iPos++] = this.frameLRC;
        packData[iPos++] = this.frameETX;

        return packData;
    }

    /**
     * Bytes before the first STX are skipped and bytes after the frame are ignored. Fields are
     * filled as they are read, so after an error return some may hold parsed values.
     */
    protected int analyseCommData(byte[] data) {
        int iPos = -1;
        int iLrcPos;
        for (int iLoop = 0; iLoop < data.length; iLoop++) {
            if (data[iLoop] == CommPackage.STX) {
                iPos = iLoop;
                break;
            }
        }

        if (iPos >= 0) {
            if (data.length >= iPos + 8) {
                frameSTX = data[iPos++];
                iLrcPos = iPos;
                frameType = data[iPos++];

                boolean bTypeInvalid = true;
                for (byte type : COMMPACKTYPE) {
                    if (frameType == type) {
                        bTypeInvalid = false;
                        break;
                    }
                }

                if (bTypeInvalid) return FRAME_TYPE_ERROR;


                // Masking stops sign extension, so the bytes 0x01 0x02 give 258.
                frameNumber = (short) ((data[iPos++] << 8) & 0xFF00);
                frameNumber |= (data[iPos++] & 0xFF);

                frameLength = (short) ((data[iPos++] << 8) & 0xFF00);
                frameLength |= (data[iPos++] & 0xFF);
                // A length byte with its top bit set makes the short negative.
                if (frameLength < 0) return FRAME_LENGTH_ERROR;

                // The 2 covers the LRC and end byte that must follow the data.
                if (frameLength + iPos + 2 <= data.length) {
                    frameData = new byte[frameLength];
                    System.arraycopy(data, iPos, frameData, 0, frameLength);
                    iPos += frameLength;

                    frameLRC = data[iPos++];
                    frameETX = data[iPos++];

                    if (frameETX == ETB) {
                        // Covers type, number, length, data and the stored LRC (1 + 2 + 2 +
                        // frameLength + 1 bytes). A zero result means an intact ETB frame,
                        // reported as FRAME_NOT_OVER so the caller expects more frames; an ETX
                        // frame returns FRAME_SUCCESS below, and any other end byte returns
                        // FRAME_ETX_ERROR.
                        byte tmpLRC = CommPackage.CalcLRC(data, iLrcPos, 6 + frameLength);
                        if (0 == tmpLRC) return FRAME_NOT_OVER;
                        else return FRAME_LRC_ERROR;
                    } else if (frameETX != ETX) return FRAME_ETX_ERROR;

                    return FRAME_SUCCESS;
                } else return FRAME_LENGTH_ERROR;
            } else return FRAME_LENGTH_ERROR;
        } else return FRAME_STX_ERROR;
    }

    public byte getFrameType() {
        return frameType;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public short getFrameNumber() {
        return frameNumber;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public byte getFrameLRC() {
        return frameLRC;
    }

    public void setFrameLRC(byte frameLRC) {
        this.frameLRC = frameLRC;
    }

    public byte getSTX() {
        return frameSTX;
    }

    public byte getETX() {
        return frameETX;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    /**
     * A null array leaves frameLength unchanged, and packData stays as it was until rePackData.
     */
    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
        if (this.frameData != null) this.frameLength = (short) frameData.length;
    }

    public byte[] rePackData() {
        return createCommPack(frameData, frameType, frameNumber, (frameETX == CommPackage.ETX) ? true : false);
    }

    /**
     * For an ETX frame the LRC slot, the second to last byte, is overwritten with frameLRC, so a
     * value set through setFrameLRC appears here. Parsed frames have no packData and return null.
     */
    public byte[] getPackData() {
        if (frameETX == CommPackage.ETX && packData != null && packData.length >= 2) {
            packData[packData.length - 2] = getFrameLRC();
        }

        return packData;
    }

    private byte frameSTX = CommPackage.STX;        // 帧起始标志
    private byte frameETX = 0x00;                   // 帧结束标志
    private short frameNumber = 0x00;               // 帧循环号
    private int frameLength = 0x00;                 // 帧数据长度
    private byte frameType = 0x00;                  // 帧类型. ACK NAK DATA PARAMATER CANCEL SHUTDOWN MESSAGE
    private byte frameLRC = 0x00;                   // LRC校验字节
    private byte[] frameData = null;               // 数据字节

    private byte[] packData = null;
    private int mError = 0;
}
