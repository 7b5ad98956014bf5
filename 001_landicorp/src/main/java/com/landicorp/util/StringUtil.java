/*
 * Static byte conversions for building and logging data: a Byte list to an array, 16-bit samples
 * to little-endian bytes, and a hex dump with or without spaces.
 */
package com.landicorp.util;

import com.landicorp.usb.util.BytesUtil;

import java.util.List;

public class StringUtil {

    private StringUtil() {}

    public static byte[] ByteList2byteArray(List<Byte> list) {
        if (list == null) {
            return new byte[0];
        }
        byte[] data = new byte[list.size()];
        int i = 0;
        for (Byte b : list) {
            // Unboxing a null element throws, so the list must hold no null entries. A null list
            // itself gives an empty array.
            data[i++] = b;
        }
        return data;
    }

    /**
     * 16-bit samples to bytes, little-endian, as a PCM file holds them.
     */
    public static byte[] shortArrayToByteArray(short[] data) {
        if (data == null) {
            return new byte[0];
        }
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) (data[i] & 0xff);
            // Example: sample 0x1234 becomes 0x34 then 0x12. The shift is arithmetic, but the mask
            // keeps only the low byte.
            out[2 * i + 1] = (byte) ((data[i] >> 8) & 0xff);
        }
        return out;
    }

    /**
     * Hex dump, "1A 05" with the separator, "1A05" without.
     */
    public static String byte2HexStr(byte[] data, boolean withSeparator) {
        String hex = BytesUtil.toHexString(data, ' ');
        // The spaced dump is always built first, and the plain form strips every space from it.
        return withSeparator ? hex : hex.replace(" ", "");
    }
}
