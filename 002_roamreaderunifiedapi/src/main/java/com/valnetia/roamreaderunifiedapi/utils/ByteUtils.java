/*
 * Static helpers that turn reader byte arrays into hex or text and strip the padding of
 * fixed-width fields. The hex conversions are delegated to BytesUtil.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.landicorp.usb.util.BytesUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Conversions of the byte arrays the reader sends.
 */
public class ByteUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private ByteUtils() {
    }

    /**
     * @return two upper-case hex digits per byte, without separators; "" for null
     */
    public static String byteArray2HexString(byte[] bytes) {
        // BytesUtil is asked for space-separated hex, and the spaces are then removed.
        return BytesUtil.toHexString(bytes, ' ').replace(" ", "");
    }

    public static byte[] hexString2Bytes(String hexString) {
        return BytesUtil.toHexBytes(hexString);
    }

    public static String byteArray2ASCIIString(byte[] bytes) {
        // Under US-ASCII, bytes above 0x7F decode as the replacement character.
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Reads a fixed-width text field, one character per byte, padding included.
     *
     * @throws IndexOutOfBoundsException if the field runs past the array
     */
    public static String byteArray2StringFromIndexWithLength(byte[] bytes, int index, int length) throws UnsupportedEncodingException {
        // The charset is named by string, hence the checked UnsupportedEncodingException, though
        // every Java platform provides ISO-8859-1.
        return new String(bytes, index, length, "ISO-8859-1");
    }

    /**
     * Strips the padding (NUL and space bytes) at both ends.
     *
     * @return the bytes between, or null when nothing but padding is left
     */
    public static byte[] trim(byte[] bytes) {
        if (bytes == null) return null;
        int start = 0;
        int end = bytes.length;
        while (start < end && isPadding(bytes[start])) start++;
        while (end > start && isPadding(bytes[end - 1])) end--;
        // Input that is empty or all padding returns null, not an empty array, so callers must
        // check for null.
        if (start == end) return null;
        byte[] trimmed = new byte[end - start];
        System.arraycopy(bytes, start, trimmed, 0, trimmed.length);
        return trimmed;
    }

    private static boolean isPadding(byte b) {
        return b == 0x00 || b == 0x20;
    }
}
