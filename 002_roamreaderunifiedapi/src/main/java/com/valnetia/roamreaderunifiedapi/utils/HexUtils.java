/*
 * Static helpers for building and checking reader commands. They convert between hex and text,
 * read big-endian integers and compute an XOR check byte, with BytesUtil doing the hex parsing.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.landicorp.usb.util.BytesUtil;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between hex strings, text and numbers for the reader's commands.
 */
public class HexUtils {

    private HexUtils() {
    }

    /**
     * @return the bytes as a big-endian unsigned number (up to 4 bytes)
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Example: {0x01, 0x02} gives 0x0102 = 258. The mask stops negative bytes from
            // sign-extending. With more than 4 bytes the earliest ones are shifted out, and a
            // 4-byte value from 0x80 upward comes out negative.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * @return the hex of the text's characters, e.g. "AB" gives "4142"
     */
    public static String convertASCII2HexaDecimal(String text) {
        // Characters above U+00FF cannot be encoded and become '?', which is hex 3F.
        return ByteUtils.byteArray2HexString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static byte[] convertHexToByteArray(String hexString) {
        return BytesUtil.toHexBytes(hexString);
    }

    /**
     * @return the text the hex stands for, one character per byte, e.g. "4142" gives "AB"
     */
    public static String convertHexToString(String hexString) {
        return new String(BytesUtil.toHexBytes(hexString), StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the XOR of the bytes as two hex digits
     */
    public static String calculateLrc(String hexString) {
        int lrc = 0;
        for (byte b : BytesUtil.toHexBytes(hexString)) {
            // Example: "0102" gives 01 XOR 02 = 03, returned as "03". An empty string gives "00".
            lrc ^= b & 0xFF;
        }
        return String.format("%02X", lrc);
    }
}
