/*
 * Checks FrameUtil's framing in both directions: a payload packed into several frames must unpack
 * back to the same bytes, and a Bluetooth read from a failing stream must surface the IOException.
 * Frames go from PackFrame through the bytes helper into UnPackFrame, and one receiver keeps
 * partial data across calls until the final frame arrives.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameUtilTest {

	private static List<Byte> bytes(CommFrame frame) {
		// This changes the passed frame itself: its extension is set to null before toByteArray
		// runs, and it stays null afterwards.
		frame.setFrameExtension(null);
		List<Byte> result = new ArrayList<Byte>();
		for (byte b : frame.toByteArray()) {
			result.add(b);
		}
		return result;
	}

	@Test
	public void replySplitOverEtbSubFramesIsReassembled() {
		List<Byte> reply = new ArrayList<Byte>();
		for (int i = 0; i < 10; i++) {
			reply.add((byte) (0x30 + i));
		}
		FrameUtil sender = new FrameUtil();
		sender.init(4, (short) 16, (short) 0, (byte) 1);
		List<CommFrame> frames = sender.PackFrame(new CommData((byte) 0x44, reply));
		// With these init values, the ten-byte reply yields three frames; the first ends with ETB
		// (0x17) and the last with ETX (0x03).
		assertEquals(3, frames.size());
		assertEquals(0x17, frames.get(0).getETX());
		assertEquals(0x03, frames.get(2).getETX());

		FrameUtil receiver = new FrameUtil();
		receiver.init(4, (short) 0, (short) 0, (byte) 1);
		CommData got = new CommData();
		// The same receiver and CommData are reused, so each partial frame is accumulated until
		// the ETX frame returns SUCCESS.
		assertEquals(FrameUtil.FRAME_NOT_OVER, receiver.UnPackFrame(bytes(frames.get(0)), got));
		assertEquals(FrameUtil.FRAME_NOT_OVER, receiver.UnPackFrame(bytes(frames.get(1)), got));
		assertEquals(FrameUtil.SUCCESS, receiver.UnPackFrame(bytes(frames.get(2)), got));
		assertEquals(reply, got.getData());
	}

	@Test
	public void aFailedBluetoothStreamIsReportedAsSuch() throws Exception {
		InputStream closed = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("closed");
			}

			@Override
			public int available() throws IOException {
				throw new IOException("closed");
			}
		};
		// A normal return reaches fail(), so the test passes only if the IOException propagates.
		try {
			FrameUtil.UnPackBluetoothFrame(closed, 1000);
			fail();
		} catch (IOException expected) {
		}
	}
}
