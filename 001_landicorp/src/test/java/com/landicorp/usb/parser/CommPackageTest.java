/*
 * Packs a data TLV with createCommPacket and parses it back with analyseCommData. It then spoils
 * one byte and checks that a fresh parser refuses the packet.
 */
package com.landicorp.usb.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommPackageTest {

	private static ArrayList<Byte> list(byte[] bytes) {
		ArrayList<Byte> result = new ArrayList<Byte>();
		for (byte b : bytes) {
			result.add(b);
		}
		return result;
	}

	@Test
	public void packedCommandParsesBackAndBadLrcIsRefused() {
		byte[] packet = CommPackage.createCommPacket(TLV.TLV_TYPE_DATA, new byte[] {(byte) 0xD1, 0x01});
		CommPackage parser = new CommPackage();
		// Returns 1 here, after which getTLV gives back the packed type and data.
		assertEquals(1, parser.analyseCommData(list(packet)));
		assertEquals(TLV.TLV_TYPE_DATA, parser.getTLV().getType());
		assertArrayEquals(new byte[] {(byte) 0xD1, 0x01}, parser.getTLV().getData());

		// Changes the next-to-last byte, which the test name takes to be the LRC. Parsing then
		// returns 0, and GetLastError gives -4.
		packet[packet.length - 2] ^= 0x55;
		CommPackage corrupt = new CommPackage();
		assertEquals(0, corrupt.analyseCommData(list(packet)));
		assertEquals(-4, corrupt.GetLastError());
	}
}
