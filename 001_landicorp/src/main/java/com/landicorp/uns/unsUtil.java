/*
 * Takes a UNS file path or a byte buffer, checks it through UnsImage, and returns the sub-file
 * count, a sub-file's version record, a validity code, or a new image holding only chosen
 * sub-files. Path overloads read the whole file and pass its bytes to the buffer overloads. Buffer
 * overloads first copy the first unsDataLen bytes, so every later check sees exactly that length.
 * The choice of sub-files travels as a long bit set, built with the rule-index-set methods and
 * used by unsUtil_CreateNewUNSFileFromOtherOne. Most failures come back as the negative codes
 * below or as null.
 */
package com.landicorp.uns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads UNS firmware files and builds a smaller UNS file from chosen sub-files (layout in
 * UnsImage).
 *
 * Version record of a sub-file: the 64 bytes at sub-file offset 64 (past the 16-byte type tag and
 * the hardware-config bytes at 5 and 48), ASCII, space-padded; the same fixed-width text as a
 * file-version field of the reader's version reply, whose field positions the API's
 * data.FileVersionInfo fixes.
 *
 * A rule index set is a bit set in a long: bit i selects sub-file i, so sub-files 0..63 can be
 * chosen; 0 is the empty set.
 */
public class unsUtil {

    /**
     * A sub-file shorter than 128 bytes does not fill this 64-byte window, so its record is partly
     * spaces.
     */
    private static final int VERSION_OFFSET = 64;
    private static final int VERSION_LENGTH = 64;
    private static final String UNS_TAG = "LANDI-UNS";

    /**
     * These return codes are shared by the int methods. Zero, a count or a size means success.
     */
    private static final int ERROR_FILE = -1;
    private static final int ERROR_TAG = -2;
    private static final int ERROR_LAYOUT = -3;
    private static final int ERROR_CRC = -4;
    private static final int ERROR_INDEX = -5;

    public unsUtil() {}

    public int unsUtil_GetSubFileCount(String unsFilePath) {
        byte[] data = read(unsFilePath);
        return data == null ? ERROR_FILE : unsUtil_GetSubFileCount(data, data.length);
    }

    public int unsUtil_GetSubFileCount(byte[] unsData, int unsDataLen) {
        // Arrays.copyOf pads with zeros when unsDataLen exceeds the buffer and truncates when it
        // is shorter. A negative length throws.
        byte[] data = Arrays.copyOf(unsData, unsDataLen);
        // Returns ERROR_LAYOUT (-3) instead of a count when the directory or any entry falls
        // outside the data. The tag and CRC are not checked here.
        return UnsImage.isLayoutValid(data) ? UnsImage.count(data) : ERROR_LAYOUT;
    }

    public String unsUtil_GetSubFileVersionInfo(String unsFilePath, int index) {
        byte[] data = read(unsFilePath);
        return data == null ? null : unsUtil_GetSubFileVersionInfo(data, data.length, index);
    }

    /**
     * The version record of sub-file index, or null when the image or the index is not valid.
     */
    public String unsUtil_GetSubFileVersionInfo(byte[] unsData, int unsDataLen, int index) {
        byte[] data = Arrays.copyOf(unsData, unsDataLen);
        // The index is compared with the count only after the layout passes, since the count can
        // be trusted only then.
        if (!UnsImage.isLayoutValid(data) || index < 0 || index >= UnsImage.count(data)) {
            return null;
        }
        byte[] record = new byte[VERSION_LENGTH];
        // Space padding makes a short or absent record read as blanks and keeps the string at 64
        // characters.
        Arrays.fill(record, (byte) ' ');
        long start = UnsImage.offset(data, index) + VERSION_OFFSET;
        long end = UnsImage.offset(data, index) + UnsImage.length(data, index);
        // Example: a sub-file of 100 bytes at offset 300 gives start 364 and end 400, so 36 bytes
        // are copied and the last 28 stay spaces. A sub-file of 64 bytes or less copies nothing.
        if (start < end) {
            System.arraycopy(data, (int) start, record, 0, (int) Math.min(VERSION_LENGTH, end - start));
        }
        // ISO-8859-1 maps every byte to one char, so the result is 64 characters even when the
        // record holds non-ASCII bytes.
        return new String(record, StandardCharsets.ISO_8859_1);
    }

    /**
     * 0 when the file is a UNS image with a sound layout and header CRC, else a negative code.
     */
    public int unsUtil_CheckValid(String unsFilePath) {
        byte[] data = read(unsFilePath);
        if (data == null) {
            return ERROR_FILE;
        }
        // The tag only has to contain UNS_TAG somewhere in its 16 bytes, not start with it. Checks
        // run in the order tag, layout, CRC, and the first failure decides the code, so a good tag
        // and layout with a bad checksum gives -4.
        if (data.length < UnsImage.TAG_SIZE
                || !new String(data, 0, UnsImage.TAG_SIZE, StandardCharsets.ISO_8859_1).contains(UNS_TAG)) {
            return ERROR_TAG;
        }
        if (!UnsImage.isLayoutValid(data)) {
            return ERROR_LAYOUT;
        }
        // The CRC comes last because it copies data.length - 18 bytes. The layout check has
        // already ensured at least 128 bytes.
        return UnsImage.isCrcValid(data) ? 0 : ERROR_CRC;
    }

    public long unsUtil_UNSFileRuleIndexSetAdd(long ruleIndexSet, int index) {
        // A long shift uses only the low 6 bits of the count, so 1L << 64 would be 1 and set bit
        // 0. That is why the range is checked here. Adding an index that is already present leaves
        // the set unchanged.
        if (index < 0 || index >= Long.SIZE) {
            throw new IllegalArgumentException("sub-file index out of 0..63: " + index);
        }
        return ruleIndexSet | (1L << index);
    }

    /**
     * The set holds nothing outside the long itself, so there is nothing to free.
     */
    public void unsUtil_UNSFileRuleIndexSetRelease(long ruleIndexSet) {
    }

    /**
     * Builds a UNS image of the sub-files in ruleIndexSet, in index order. With dst null it only
     * returns the size needed; otherwise it fills dst, which must hold that size, and returns it.
     * Negative when the source is not valid, an index is past its sub-files, or dst is too small.
     */
    public int unsUtil_CreateNewUNSFileFromOtherOne(byte[] src, int srcLen, byte[] dst, int dstLen,
                                                    long ruleIndexSet) {
        byte[] data = Arrays.copyOf(src, srcLen);
        if (!UnsImage.isLayoutValid(data)) {
            return ERROR_LAYOUT;
        }
        // bitCount sizes the array exactly, so the loop below fills every slot. An empty set (0)
        // yields only the 128-byte header, with count 0 and a fresh CRC.
        int[] indices = new int[Long.bitCount(ruleIndexSet)];
        int m = 0;
        // Scanning bits upward fixes the output order to ascending index, whatever order the bits
        // were added in. Example: set 0b101 selects sub-files 0 and 2. On a source with 2
        // sub-files, bit 2 returns ERROR_INDEX (-5).
        for (int i = 0; i < Long.SIZE; i++) {
            if ((ruleIndexSet & (1L << i)) != 0) {
                if (i >= UnsImage.count(data)) {
                    return ERROR_INDEX;
                }
                indices[m++] = i;
            }
        }
        // The image is always built in full, even for the size-only query, so a size call followed
        // by a fill call builds it twice.
        byte[] image = UnsImage.rebuild(data, indices);
        if (dst == null) {
            return image.length;
        }
        // Both the stated dstLen and the real array length must hold the image. A buffer that is
        // too small gets ERROR_LAYOUT, the same code as a bad source.
        if (dstLen < image.length || dst.length < image.length) {
            return ERROR_LAYOUT;
        }
        System.arraycopy(image, 0, dst, 0, image.length);
        return image.length;
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
