/*
 * Converts between byte arrays and uppercase hexadecimal text; lowercase digits are also accepted
 * when parsing.
 */
package com.landicorp.usb.util;

public class BytesUtil {
    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private BytesUtil() {}

    public static String toHexString(byte[] data, char sep) {
        if (data == null || data.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte each : data) {
            // Each byte yields its high-nibble digit, then its low-nibble digit, then sep, so
            // {0x1A, 0x05} with ' ' builds "1A 05 " before the trailing separator is deleted
            // below.
            sb.append(HEX_CHARS[(each >> 4) & 0x0F]).append(HEX_CHARS[(each) & 0x0F]).append(sep);
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, ' ');
    }

    public static byte[] toHexBytes(String str) {
        if (str == null) {
            return new byte[0];
        }
        // The size rounds up so an odd-length string keeps its last digit: "ABC" gets 2 bytes, is
        // padded to "ABC0" and becomes {0xAB, 0xC0}.
        byte[] bytes = new byte[(str.length() + 1) / 2];
        if (str.length() % 2 != 0) {
            str += "0";
        }
        for (int index = 0; index < bytes.length; ++index) {
            bytes[index] = (byte)((hex2Byte(str.charAt((index * 2))) << 4) | hex2Byte(str.charAt((index * 2 + 1))));
        }
        return bytes;
    }

    /**
     * 将16进制数转换成字节
     *
     * @param ch
     *            16进制数，0--F
     * @return 值
     */
    public static byte hex2Byte(char ch) {
        if (ch >= '0' && ch <= '9') {
            return (byte) (ch - '0');
        }
        if (ch >= 'a' && ch <= 'f') {
            return (byte) (ch - 97 + 10);
        }
        if (ch >= 'A' && ch <= 'F') {
            return (byte) (ch - 65 + 10);
        }
        // Any character outside 0-9, a-f and A-F maps to 0 instead of failing.
        return 0;
    }
}
