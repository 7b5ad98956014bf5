/*
 * Reads and writes the UNS image layout described below: count, offset and length pull fields out
 * of a byte array, isLayoutValid checks that the directory and every sub-file lie inside the
 * array, isCrcValid checks the header checksum, and rebuild copies chosen sub-files into a new
 * packed image. Callers should run isLayoutValid first, because count, offset, length and rebuild
 * index the array with no bounds checks of their own. All state lives in the byte arrays passed
 * in, and the class has no fields beyond its size constants.
 */
package com.landicorp.uns;

import com.landicorp.liu.comm.api.CRC16;

/**
 * Layout of a UNS image, shared by the downloader and unsUtil. All integers are little-endian.
 * Header of 128 bytes: a 16-byte type tag holding "LANDI-UNS", at 16-17 the CRC16 of bytes 18 to
 * the end, at 18-19 the sub-file count. Then one 32-byte directory entry per sub-file from 128:
 * the sub-file's offset in the image at +0..3, its length at +4..7. Every sub-file starts with a
 * 16-byte type tag.
 */
public class UnsImage {

    public static final int HEADER_SIZE = 128;
    public static final int ENTRY_SIZE = 32;
    public static final int TAG_SIZE = 16;

    private UnsImage() {}

    public static int count(byte[] data) {
        // The count is 16-bit little-endian. For example, bytes 0x03, 0x01 at 18-19 give 3 + 256 =
        // 259.
        return (data[18] & 0xff) + ((data[19] & 0xff) << 8);
    }

    public static long offset(byte[] data, int index) {
        // Entry i starts at 128 + 32*i, so entry 2's offset is read from bytes 192-195.
        return le32(data, HEADER_SIZE + index * ENTRY_SIZE);
    }

    public static long length(byte[] data, int index) {
        // The length sits 4 bytes into the entry, so entry 2's length is read from bytes 196-199.
        return le32(data, HEADER_SIZE + index * ENTRY_SIZE + 4);
    }

    /**
     * Checks that a UNS image can be walked: at least 128 header bytes, room for the directory of
     * 32-byte entries at 128, and every sub-file at least 16 bytes long (its type tag) and inside
     * data. Offsets and lengths are read unsigned into long, so a huge value cannot wrap to a
     * small int. Example: offset 0xFFFFFFF0 with length 0x20 sums past data.length and is
     * rejected. Once this passes, offset+len fits in an int, so the signed int reads in
     * downLoad_old give the same values.
     */
    public static boolean isLayoutValid(byte[] data)
    {
        if(data.length < 128)
        {
            return false;
        }
        int num = count(data);
        // Example: 3 entries need 128 + 3*32 = 224 bytes.
        if(128L + (long)num*32 > data.length)
        {
            return false;
        }
        // A count of 0 skips this loop, so any array of 128 bytes or more with zero at 18-19
        // passes.
        for(int k=0;k<num;k++)
        {
            long len = length(data, k);
            if(len < 16 || offset(data, k) + len > data.length)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when bytes 16-17 hold the CRC16 of bytes 18 to the end.
     */
    public static boolean isCrcValid(byte[] data) {
        // The CRC is stored low byte first: a CRC of 0x1234 must appear as 0x34 at 16 and 0x12 at
        // 17.
        short crc = crc(data);
        return data[16] == (byte) (crc & 0xff) && data[17] == (byte) ((crc >> 8) & 0xff);
    }

    /**
     * A new image of the header and the given sub-files (indices into the source directory, in
     * that order): their entries packed from 128, unchanged but for the offset, then their data
     * back to back. The count and the CRC are rewritten. The source layout must be valid.
     */
    public static byte[] rebuild(byte[] src, int[] indices) {
        int m = indices.length;
        // The size is summed in long and cast only after all lengths are added.
        long size = HEADER_SIZE + (long) m * ENTRY_SIZE;
        for (int index : indices) {
            size += length(src, index);
        }
        byte[] out = new byte[(int) size];
        // The whole 128-byte header is carried over, including the type tag. The count and CRC
        // bytes are overwritten further down, once the data is in place.
        System.arraycopy(src, 0, out, 0, HEADER_SIZE);
        // Example: two sub-files of 40 and 60 bytes put data at 192, the second at 232, and the
        // total is 292.
        int dataPos = HEADER_SIZE + m * ENTRY_SIZE;
        for (int j = 0; j < m; j++) {
            int head = HEADER_SIZE + j * ENTRY_SIZE;
            int len = (int) length(src, indices[j]);
            System.arraycopy(src, HEADER_SIZE + indices[j] * ENTRY_SIZE, out, head, ENTRY_SIZE);
            // The other 28 bytes of each entry, including the length at +4, are copied unchanged.
            // Only the offset at +0..3 is rewritten, little-endian, to the new position.
            for (int b = 0; b < 4; b++) {
                out[head + b] = (byte) ((dataPos >> (b * 8)) & 0xff);
            }
            System.arraycopy(src, (int) offset(src, indices[j]), out, dataPos, len);
            dataPos += len;
        }
        out[18] = (byte) (m & 0xff);
        out[19] = (byte) ((m >> 8) & 0xff);
        // The CRC must be computed last, after the count at 18-19 is set, because those bytes lie
        // inside the range it covers.
        short crc = crc(out);
        out[16] = (byte) (crc & 0xff);
        out[17] = (byte) ((crc >> 8) & 0xff);
        return out;
    }

    private static short crc(byte[] data) {
        // The range covers the count, every entry and every sub-file byte, but not the tag or the
        // CRC field itself. An array shorter than 18 bytes makes the size negative, and the
        // allocation throws.
        byte[] covered = new byte[data.length - 18];
        System.arraycopy(data, 18, covered, 0, covered.length);
        return new CRC16().getCrc(covered);
    }

    private static long le32(byte[] data, int pos) {
        // Masking each byte with 0xFFL stops the sign bit from spreading, so bytes FF FF FF FF
        // read as 4294967295, not -1.
        return (data[pos] & 0xFFL) | ((data[pos + 1] & 0xFFL) << 8)
                | ((data[pos + 2] & 0xFFL) << 16) | ((data[pos + 3] & 0xFFL) << 24);
    }
}
