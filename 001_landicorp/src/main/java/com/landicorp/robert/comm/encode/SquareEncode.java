/*
 * Turns bytes into square-wave PCM samples. Each bit lasts moduleWidth samples and starts by
 * flipping the sign of the previous sample; a 1 bit also flips at mid-period, while a 0 bit holds
 * its level. The constructor derives moduleWidth and builds four symbol templates once. EncodeData
 * then writes a 1-bit lead-in, each byte as an 11-bit serial frame, ten padding bytes and a 0-bit
 * tail. Every writer takes a start index and returns the index after its last sample, so calls
 * chain, and the caller must size the buffer with LengthOfEncodeData.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

@SuppressWarnings("unused")
public class SquareEncode extends Encode {

    public static final int BIT0 = 0;
    public static final int BIT1 = 1;

    protected short[] bit1_1 = null;            //方波编码的BIT1部分(前正)
    protected short[] bit1_2 = null;            //方波编码的BIT1部分(前负)
    protected short[] bit0_1 = null;            //方波编码的BIT0部分(前正)
    protected short[] bit0_2 = null;            //方波编码的BIT0部分(前负)

    protected final int COUNT_PREGUIDE = 40;           //开始引导码的BIT1部分个数
    protected final int COUNT_POSTGUIDE = 6;         //结束引导码的BIT0部分个数
    /**
     * The constructor sets every entry to 0x05; these ten bytes follow the payload and are counted
     * in LengthOfEncodeData.
     */
    protected byte[] mPaddingChars = new byte[10];   //填充码

    protected int playBaudRate = 0;
    protected int playSampleRate = 0;
    protected int moduleWidth = 0;                      //波长


    public SquareEncode(CSetting settings) {
        super();

        this.playBaudRate = settings.getPlayBaudRate();
        this.playSampleRate = settings.getPlaySampleRate();
        // Integer division drops any remainder: 8000 samples per second at 1000 baud gives 8
        // samples per bit. A zero baud rate throws ArithmeticException, and initWaveBuffer rejects
        // any result under 4.
        this.moduleWidth = this.playSampleRate / this.playBaudRate;

        for (int iloop = 0; iloop < mPaddingChars.length; iloop++) {
            mPaddingChars[iloop] = 0x05;
        }

        initWaveBuffer(moduleWidth);
    }

    protected void initWaveBuffer(int moduleWidth) {
        if (moduleWidth < 4) {
            throw new IllegalArgumentException("SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
        }

        short upcut_hi = Short.MAX_VALUE;
        short upcut_lo = (short) (upcut_hi * 0.6);
        short downcut_lo = Short.MIN_VALUE;
        short downcut_hi = (short) (downcut_lo * 0.6);

        // For odd widths the second half gets the extra sample; a width of 9 gives 4 high then 5
        // low samples in bit1_1.
        int tmp = moduleWidth / 2;

        bit1_1 = new short[moduleWidth];
        bit1_2 = new short[moduleWidth];
        bit0_1 = new short[moduleWidth];
        bit0_2 = new short[moduleWidth];

        for (int iloop = 0; iloop < tmp; iloop++) {  //方波的高颠部分1
            bit1_1[iloop] = upcut_hi;
            bit1_2[iloop] = downcut_lo;

            bit0_1[iloop] = upcut_hi;
            bit0_2[iloop] = downcut_lo;
        }

        for (int iloop = tmp; iloop < moduleWidth; iloop++) {       //方波的低颠部分1
            bit1_1[iloop] = downcut_lo;
            bit1_2[iloop] = upcut_hi;

            bit0_1[iloop] = upcut_hi;
            bit0_2[iloop] = downcut_lo;
        }
        // Edge samples drop to 60% of full scale. With width 8, bit1_1 becomes 19660, 32767,
        // 32767, 19660, -19660, -32768, -32768, -19660, and bit1_2 is its mirror; the 0 templates
        // soften only their first and last samples.
        bit1_1[0] = bit1_1[tmp - 1] = upcut_lo;
        bit1_1[tmp] = bit1_1[moduleWidth - 1] = downcut_hi;

        bit1_2[0] = bit1_2[tmp - 1] = downcut_hi;
        bit1_2[tmp] = bit1_2[moduleWidth - 1] = upcut_lo;

        bit0_1[0] = bit0_1[moduleWidth - 1] = upcut_lo;
        bit0_2[0] = bit0_2[moduleWidth - 1] = downcut_hi;


    }

    protected int FillLeadGuideData(short[] lpAudioBuf, int iPos, int ilen) {
        return FillGuideData(lpAudioBuf, iPos, ilen, 1);
    }

    protected int FillBackGuideData(short[] lpAudioBuf, int iPos, int ilen) {
        return FillGuideData(lpAudioBuf, iPos, ilen, 0);
    }

    /**
     * iflag is set when the previous sample is positive. BIT0 alternates bit0_2 and bit0_1,
     * starting with the one whose sign opposes that sample, because a 0 symbol ends at the sign it
     * began with. BIT1 repeats one template, because bit1_1 ends negative, so the next copy starts
     * positive and flips again. At position 0 the positive-first form is used.
     */
    protected int FillGuideData(short[] lpAudioBuf, int iPos, int ilen, int ibittype) {
        int iloop;
        int iflag = 0;                  //0 or 1

        short[] bit = null;

        if (iPos > 0) {
            if (lpAudioBuf[iPos - 1] > 0) iflag = 1;
            else iflag = 0;
        }

        if (ibittype == BIT0) {
            for (iloop = 0; iloop < ilen; iloop++) {
                if ((iloop & 1) == iflag)
                    bit = bit0_1;
                else
                    bit = bit0_2;

                System.arraycopy(bit, 0, lpAudioBuf, iPos, bit.length);
                iPos += bit.length;
            }
        } else if (ibittype == BIT1) {
            if (iflag == 1) bit = bit1_2;
            else bit = bit1_1;

            for (iloop = 0; iloop < ilen; iloop++) {
                System.arraycopy(bit, 0, lpAudioBuf, iPos, bit.length);
                iPos += bit.length;
            }
        }

        return iPos;
    }

    /**
     * Picks the template whose first sample has the opposite sign to the sample before iPos. A
     * zero or negative previous sample, or position 0, selects the positive-first form, and any
     * nonzero bitval counts as 1.
     */
    protected int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitval) {
        short[] bitBuf = null;

        if (0 != bitval) {
            bitBuf = bit1_1;
            if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) bitBuf = bit1_2;
            System.arraycopy(bitBuf, 0, lpAudioBuf, iPos, bitBuf.length);
            iPos += bitBuf.length;
        } else {
            bitBuf = bit0_1;
            if (iPos > 0 && lpAudioBuf[iPos - 1] > 0) bitBuf = bit0_2;
            System.arraycopy(bitBuf, 0, lpAudioBuf, iPos, bitBuf.length);
            iPos += bitBuf.length;
        }

        return iPos;
    }

    /**
     * Frames a byte as a 0 start bit, eight data bits least significant first, an even-parity bit
     * and a 1 stop bit, 11 symbols in all. For 0x05 the data bits are 1,0,1,0,0,0,0,0; they hold
     * two ones, so parity is 0.
     */
    protected int ACEncodeByte(short[] lpAudioBuf, int iPos, byte bytedata) {
        int iScan = iPos, iLoop, iParity;
        byte bBit = 0;

        iParity = 0;

        if (null != lpAudioBuf) {

            // first bit for start
            iScan = ACEncodeBit(lpAudioBuf, iScan, 0);

            // data bit
            for (iLoop = 0; iLoop < 8; iLoop++) {
                bBit = (byte) ((bytedata >> iLoop) & 0x01);
                iScan = ACEncodeBit(lpAudioBuf, iScan, bBit);
                iParity += bBit;
            }

            // parity check bit
            if (0x01 == (iParity & 0x01)) iParity = 1;
            else iParity = 0;
            iScan = ACEncodeBit(lpAudioBuf, iScan, iParity);

            // stop bit.
            iScan = ACEncodeBit(lpAudioBuf, iScan, 1);
        }

        return iScan;
    }

    protected int ACEncodeByteStream(short[] lpAudioBuf, int iPos, byte[] bytedata, int ilen) {
        int iScan = iPos, iLoop;

        if (null != lpAudioBuf) {
            for (iLoop = 0; iLoop < ilen; iLoop++)
                iScan = ACEncodeByte(lpAudioBuf, iScan, bytedata[iLoop]);
        }

        return iScan;
    }

    protected int ACEncodeData(short[] lpAudioBuf, int iPos, byte[] data,
                               int iLen) {
        int iScan = iPos;
        if (null != lpAudioBuf) {
            iScan = FillLeadGuideData(lpAudioBuf, iScan, COUNT_PREGUIDE);
            iScan = ACEncodeByteStream(lpAudioBuf, iScan, data, iLen);
            iScan = ACEncodeByteStream(lpAudioBuf, iScan, mPaddingChars, mPaddingChars.length);
            iScan = FillBackGuideData(lpAudioBuf, iScan, COUNT_POSTGUIDE);
        }
        return iScan;
    }


    /**
     * Zero or negative ilen writes nothing. A bit encoded next sees a zero, not a positive sample,
     * and so starts with the positive-first template.
     */
    protected int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int ilen) {
        int iScan = iPos;
        int iLoop = ilen;

        while (iLoop > 0) {
            lpAudioBuf[iScan++] = 0x00;
            iLoop--;
        }

        return iScan;
    }

    @Override
    public int EncodeData(short[] audioBuffer, int offset, byte[] data,
                          int size) {
        return ACEncodeData(audioBuffer, offset, data, size);
    }

    @Override
    public int EncodeMuteStream(short[] audioBuffer, int offset, int size) {
        return ACEncodeMuteStream(audioBuffer, offset, size);
    }

    @Override
    public int LengthOfEncodeData(byte[] data) {
        int retLength = 0;

        // The four templates share one length, so this equals what ACEncodeData writes: (40 + 11
        // per data byte + 110 + 6) symbols times moduleWidth. For 2 data bytes at width 8 that is
        // 178 * 8 = 1424 samples, and mute samples are not included.
        retLength = (bit0_1.length * COUNT_PREGUIDE)
                + (bit0_1.length * 11 * data.length)
                + (bit0_1.length * 11 * mPaddingChars.length)
                + (bit0_1.length * COUNT_POSTGUIDE);

        return retLength;
    }

}
