/*
 * Builds UNS images by hand and tests unsUtil's validation, counting, version lookup and
 * repackaging against them. An image starts with a 128-byte header: the magic text at the start, a
 * CRC at bytes 16 and 17, and the sub-file count at byte 18. Next comes one 32-byte directory
 * entry per sub-file, holding its little-endian offset and length, and then the sub-file bodies in
 * order.
 */
package com.landicorp.uns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.landicorp.liu.comm.api.CRC16;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class unsUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final unsUtil uns = new unsUtil();

	/** A sub-file: 16-byte tag, filler up to 64, then its 64-byte version record. */
	static byte[] subFile(String tag, String version) {
		// Always 128 bytes, padded with spaces. A tag longer than 64 bytes would run into the
		// version field, and a version longer than 64 bytes would run past the end of the array.
		byte[] body = new byte[128];
		Arrays.fill(body, (byte) ' ');
		byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, body, 0, t.length);
		byte[] v = version.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(v, 0, body, 64, v.length);
		return body;
	}

	/** A UNS image of the given sub-files, with its header CRC. */
	static byte[] image(byte[]... subFiles) {
		// For two 128-byte sub-files the size is 128 + 64 + 256 = 448 bytes, with the first body
		// at offset 192 and the second at 320.
		int size = 128 + 32 * subFiles.length;
		for (byte[] f : subFiles) {
			size += f.length;
		}
		byte[] out = new byte[size];
		System.arraycopy("LANDI-UNS".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 9);
		out[18] = (byte) subFiles.length;
		int pos = 128 + 32 * subFiles.length;
		for (int i = 0; i < subFiles.length; i++) {
			le32(out, 128 + 32 * i, pos);
			le32(out, 128 + 32 * i + 4, subFiles[i].length);
			System.arraycopy(subFiles[i], 0, out, pos, subFiles[i].length);
			pos += subFiles[i].length;
		}
		// Computed last, once the count, directory and bodies are in place, because all of them
		// lie inside the CRC's range.
		setCrc(out);
		return out;
	}

	static void setCrc(byte[] image) {
		// The CRC covers everything from the count byte to the end and is stored low byte first.
		short crc = new CRC16().getCrc(Arrays.copyOfRange(image, 18, image.length));
		image[16] = (byte) crc;
		image[17] = (byte) (crc >> 8);
	}

	private static void le32(byte[] data, int pos, int value) {
		for (int b = 0; b < 4; b++) {
			data[pos + b] = (byte) (value >> (8 * b));
		}
	}

	private String file(byte[] data) throws Exception {
		File f = folder.newFile();
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	@Test
	public void badCrcOrLayoutIsInvalid() throws Exception {
		byte[] good = image(subFile("CTRL", "ctrl 1.0"), subFile("USER", "user 2.0"));
		assertEquals(0, uns.unsUtil_CheckValid(file(good)));

		byte[] badCrc = good.clone();
		// Changes a body byte, which the CRC covers, so only the CRC check can fail.
		badCrc[good.length - 1] ^= 1;
		assertNotEquals(0, uns.unsUtil_CheckValid(file(badCrc)));

		byte[] badLayout = good.clone();
		// Sets the second sub-file's length to 4096, which runs past the 448-byte image. The CRC
		// is then recomputed so that only the layout is wrong, and the count call on the bytes
		// returns -3.
		le32(badLayout, 128 + 32 + 4, 4096);
		setCrc(badLayout);
		assertNotEquals(0, uns.unsUtil_CheckValid(file(badLayout)));
		assertEquals(-3, uns.unsUtil_GetSubFileCount(badLayout, badLayout.length));
	}

	@Test
	public void repackagingTwoOfThreeKeepsExactlyThose() throws Exception {
		byte[] ctrl = subFile("CTRL", "ctrl 1.0");
		byte[] user = subFile("USER", "user 2.0");
		byte[] par = subFile("PAR", "par 3.0");
		byte[] src = image(ctrl, user, par);
		// An index set holding 0 and 2, built up from 0. The returned long is passed to each call
		// and released after use.
		long set = uns.unsUtil_UNSFileRuleIndexSetAdd(uns.unsUtil_UNSFileRuleIndexSetAdd(0, 0), 2);

		// The first call, with a null destination, returns the size needed; the second call fills
		// a buffer of that size.
		int size = uns.unsUtil_CreateNewUNSFileFromOtherOne(src, src.length, null, 0, set);
		byte[] dst = new byte[size];
		uns.unsUtil_CreateNewUNSFileFromOtherOne(src, src.length, dst, size, set);
		uns.unsUtil_UNSFileRuleIndexSetRelease(set);

		// The result matches a freshly built image of the two kept sub-files byte for byte, so the
		// directory offsets and the CRC have been rebuilt.
		assertArrayEquals(image(ctrl, par), dst);
		String path = file(dst);
		assertEquals(0, uns.unsUtil_CheckValid(path));
		assertEquals(2, uns.unsUtil_GetSubFileCount(path));
		// Index 1 of the new image is par, whose 64-byte version record starts at byte 64.
		assertEquals(new String(par, 64, 64, StandardCharsets.US_ASCII), uns.unsUtil_GetSubFileVersionInfo(path, 1));
	}
}
