/*
 * Robolectric tests of the raw HID and TLV USB managers against the reader stub, plugged in
 * through shadowed USB connection and request classes. Before each test, plugIn scripts the reader
 * to answer commands starting D1 01 with 90 00 and plugs it in; close shuts down the manager that
 * the test created. Recorder queues every callback in order, and assertSentAndAnswered accepts the
 * send report and the reply in either order. The TLV tests cover a plain exchange, a frame with a
 * broken LRC, and two frames in one transfer; the HID tests cover discovery, a raw exchange and
 * cancel.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.usb.parser.CommPackage;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderUsbConnection;
import com.valnetia.stubs.ShadowReaderUsbRequest;
import com.valnetia.stubs.UsbReaderLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderUsbConnection.class, ShadowReaderUsbRequest.class})
public class UsbManagerTest {

	// COMMAND starts with D1 01, so the script in plugIn answers it with REPLY.
	private static final byte[] COMMAND = {(byte) 0xD1, 0x01, 0x05};
	private static final byte[] REPLY = {(byte) 0x90, 0x00};

	/** What the manager reports, in order: "sent", the bytes received, or the error code. */
	static class Recorder implements CommunicationCallBack {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		@Override
		public void onSendOK() {
			events.add("sent");
		}

		@Override
		public void onProgress(byte[] data) {
			// Progress data and received data both go on the queue as byte arrays, so the tests
			// cannot tell them apart.
			events.add(data);
		}

		@Override
		public void onReceive(byte[] data) {
			events.add(data);
		}

		@Override
		public void onTimeout() {
			events.add("timeout");
		}

		@Override
		public void onError(int code, String msg) {
			events.add(code);
		}

		Object next() throws InterruptedException {
			return events.poll(3, TimeUnit.SECONDS);
		}
	}

	static List<Byte> list(byte[] bytes) {
		List<Byte> out = new ArrayList<Byte>();
		for (byte b : bytes) {
			out.add(b);
		}
		return out;
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final ReaderStub reader = new ReaderStub();
	private final Recorder recorder = new Recorder();
	private UsbReaderLink link;
	private UsbManager_HID manager;

	@Before
	public void plugIn() {
		reader.answer(new byte[] {(byte) 0xD1, 0x01}, REPLY);
		link = UsbReaderLink.plugIn(reader, 9969, 22105, "/dev/bus/usb/001/002", "RP45");
	}

	@After
	public void close() {
		// Each test must assign manager, or this throws.
		manager.closeDevice();
	}

	private String search() {
		// With true, discovery values are product names. With false, as in the HID test, they are
		// device paths.
		CommunicationManagerBase.setUSBDiscoveryNameType(true);
		return manager.startDiscovery(context).keySet().iterator().next();
	}

	/**
	 * onSendOK comes on the caller's thread and the reply on the parser's, so either may be first.
	 */
	private void assertSentAndAnswered(byte[] reply) throws InterruptedException {
		Object first = recorder.next();
		Object second = recorder.next();
		assertTrue("sent".equals(first) || "sent".equals(second));
		assertArrayEquals(reply, (byte[]) ("sent".equals(first) ? second : first));
	}

	@Test
	public void hidSearchFindsTheReaderAndExchangesRawBytes() throws Exception {
		// An unrelated second device is plugged in, and the search must list only the reader.
		UsbReaderLink.plugIn(new ReaderStub(), 0x1234, 0x0001, "/dev/bus/usb/001/003", "Keyboard");
		manager = new UsbManager_HID(context);
		CommunicationManagerBase.setUSBDiscoveryNameType(true);
		Map<String, String> byProduct = manager.startDiscovery(context);
		assertEquals(Collections.singletonList("RP45"), new ArrayList<String>(byProduct.values()));
		String id = byProduct.keySet().iterator().next();
		CommunicationManagerBase.setUSBDiscoveryNameType(false);
		// The same key identifies the reader under both naming modes.
		assertEquals("/dev/bus/usb/001/002", manager.startDiscovery(context).get(id));

		assertEquals(0, manager.openDevice(id, recorder));
		// In HID mode the caller frames the packet itself with CommPackage, and the reply comes
		// back framed the same way.
		assertEquals(0, manager.exchangeData(list(CommPackage.createCommPacket((byte) 0x11, COMMAND)), 3000));
		assertSentAndAnswered(CommPackage.createCommPacket((byte) 0x11, REPLY));
	}

	@Test
	public void tlvCommandIsAnswered() throws Exception {
		manager = UsbManager_TLV.getInstance(context);
		assertEquals(0, manager.openDevice(search(), recorder));
		assertEquals(0, manager.exchangeData(list(COMMAND), 3000, recorder));
		assertSentAndAnswered(REPLY);
		assertArrayEquals(COMMAND, reader.commands().get(0));
	}

	@Test
	public void tlvFrameWithBadLrcReachesOnError() throws Exception {
		manager = UsbManager_TLV.getInstance(context);
		assertEquals(0, manager.openDevice(search(), recorder));
		byte[] frame = UsbReaderLink.frame((byte) 0x11, REPLY);
		// Changing the second-to-last byte of the frame must be caught as FRAME_LRC_ERROR.
		frame[frame.length - 2] ^= 0x55;
		link.toHost(frame);
		// The error arrives as an Integer through onError and is compared with the constant
		// declared on UsbManager_HID.
		assertEquals(UsbManager_HID.FRAME_LRC_ERROR, recorder.next());
	}

	@Test
	public void tlvFramesSharingOneReportAreBothReceived() throws Exception {
		manager = UsbManager_TLV.getInstance(context);
		assertEquals(0, manager.openDevice(search(), recorder));
		byte[] first = UsbReaderLink.frame((byte) 0x11, REPLY);
		byte[] second = UsbReaderLink.frame((byte) 0x11, COMMAND);
		// Both frames are joined into one buffer and sent as one transfer. The parser must split
		// it and report each payload in order.
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		link.toHost(both);
		assertArrayEquals(REPLY, (byte[]) recorder.next());
		assertArrayEquals(COMMAND, (byte[]) recorder.next());
	}

	@Test
	public void hidCancelWithoutACallbackIsSent() throws Exception {
		manager = new UsbManager_HID(context);
		assertEquals(0, manager.openDevice(search()));
		// Only a non-negative result is required. The device was opened without a callback.
		assertTrue(manager.cancelExchange() >= 0);
	}
}
