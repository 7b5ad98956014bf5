/*
 * Builds UNS firmware images in memory for tests. record and subFile produce sub-files that each
 * carry a version record, and image packs them in the order given behind a header and one
 * directory entry each. image fills in every offset and length and computes the CRC16 last, so any
 * array built by subFile or by hand can be passed to it as it is.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.liu.comm.api.CRC16;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UNS images for the tests, laid out as unsUtil reads them: a 128-byte header ("LANDI-UNS" tag,
 * CRC16 of bytes 18.. at 16, little-endian count at 18), 32-byte directory entries (offset and
 * length, little-endian), then the sub-files, each with its version record at offset 64.
 */
public final class UnsFiles {

    private UnsFiles() {
    }

    /**
     * A 48-character version record with the fields at the positions FileVersionInfo reads.
     */
    public static String record(String subPlatform, String fileType, String version, String dependVer, String verFlag) {
        // The field widths 21+8+10+6+3 add up to 48. A value longer than its width is not cut by
        // %-Ns, so it shifts every later field and makes the record longer than 48.
        return String.format("%-21s%-8s%-10s%-6s%-3s", subPlatform, fileType, version, dependVer, verFlag);
    }

    /**
     * A sub-file with that version record.
     */
    public static byte[] subFile(String subPlatform, String fileType, String version, String dependVer, String verFlag) {
        // The record is copied to offset 64 of a 192-byte body, so a record longer than 128
        // characters makes arraycopy throw.
        String record = record(subPlatform, fileType, version, dependVer, verFlag);
        byte[] body = new byte[192];
        // Space padding fills every byte that the file type and the record leave unset.
        Arrays.fill(body, (byte) ' ');
        System.arraycopy(fileType.getBytes(StandardCharsets.US_ASCII), 0, body, 0, fileType.length());
        System.arraycopy(record.getBytes(StandardCharsets.US_ASCII), 0, body, 64, record.length());
        return body;
    }

    /**
     * A UNS image of the given sub-files, in order.
     */
    public static byte[] image(byte[]... subFiles) {
        // The sub-files start after the header and the directory. For two 192-byte sub-files, pos
        // is 128 + 64 = 192, they land at 192 and 384, and size comes to 576.
        int pos = 128 + 32 * subFiles.length;
        int size = pos;
        for (byte[] subFile : subFiles) {
            size += subFile.length;
        }
        byte[] out = new byte[size];
        System.arraycopy("LANDI-UNS".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 9);
        // Only the low byte of the count is written and byte 19 stays 0, so the little-endian
        // count holds up to 255 sub-files.
        out[18] = (byte) subFiles.length;
        for (int i = 0; i < subFiles.length; i++) {
            le32(out, 128 + 32 * i, pos);
            le32(out, 128 + 32 * i + 4, subFiles[i].length);
            System.arraycopy(subFiles[i], 0, out, pos, subFiles[i].length);
            pos += subFiles[i].length;
        }
        // The CRC is computed after everything else because it covers the count, the directory and
        // the bodies. Bytes 16 and 17 lie outside that range, so storing the CRC there does not
        // change it.
        short crc = new CRC16().getCrc(Arrays.copyOfRange(out, 18, out.length));
        // The CRC is stored low byte first, like the other header numbers.
        out[16] = (byte) crc;
        out[17] = (byte) (crc >> 8);
        return out;
    }

    /**
     * Writes value little-endian: 0x01020304 becomes 04 03 02 01 at pos.
     */
    private static void le32(byte[] data, int pos, int value) {
        for (int b = 0; b < 4; b++) {
            data[pos + b] = (byte) (value >> (8 * b));
        }
    }
}
