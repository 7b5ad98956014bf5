package com.landicorp.usb.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.usb.parser.CommPackage;
import com.landicorp.usb.parser.ParserThread;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderUsbConnection;
import com.valnetia.stubs.UsbReaderLink;

import java.util.ArrayList;
import java.util.Collections;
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
@Config(shadows = ShadowReaderUsbConnection.class)
public class UsbManagerAPITest {

	private static final byte[] COMMAND = {(byte) 0xD1, 0x01, 0x05};
	private static final byte[] REPLY = {(byte) 0x90, 0x00};

	private final ReaderStub reader = new ReaderStub();
	private final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
	private final UsbCallback callback = new UsbCallback() {
		@Override
		public void onReceive(byte type, int len, byte[] value) {
			got.add(value);
		}

		@Override
		public void onError(int error) {
			got.add(error);
		}
	};
	private UsbReaderLink link;
	private UsbManagerAPI api;

	@Before
	public void plugIn() {
		reader.answer(new byte[] {(byte) 0xD1, 0x01}, REPLY);
		link = UsbReaderLink.plugIn(reader, 9969, 22105, "/dev/bus/usb/001/002", "RP45");
		api = new UsbManagerAPI(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		api.closeDevice();
	}

	@Test
	public void searchNamesTheReaderByProductOrBusName() {
		UsbReaderLink.plugIn(new ReaderStub(), 0x1234, 0x0001, "/dev/bus/usb/001/003", "Keyboard");
		Map<String, String> byProduct = api.StartDiscovery(true);
		assertEquals(Collections.singletonList("RP45"), new ArrayList<String>(byProduct.values()));
		String id = byProduct.keySet().iterator().next();
		assertEquals("/dev/bus/usb/001/002", api.StartDiscovery(false).get(id));
	}

	@Test
	public void tlvCommandIsAnswered() throws Exception {
		String id = api.StartDiscovery(true).keySet().iterator().next();
		assertEquals(0, api.openDevice(id, callback, ParserThread.UsbMode.MODE_TLV));
		assertEquals(0, api.writeDevice((byte) 0x11, COMMAND.length, COMMAND, 3000));
		assertArrayEquals(REPLY, (byte[]) got.poll(3, TimeUnit.SECONDS));
		assertArrayEquals(COMMAND, reader.commands().get(0));
	}

	@Test
	public void hidReportsPassRawBytes() throws Exception {
		assertEquals(0, api.openDevice(callback, ParserThread.UsbMode.MODE_HID));
		byte[] frame = CommPackage.createCommPacket((byte) 0x11, COMMAND);
		assertEquals(0, api.writeDevice_hid(frame, 3000));
		assertArrayEquals(CommPackage.createCommPacket((byte) 0x11, REPLY), (byte[]) got.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void tlvFrameWithBadLrcIsAnError() throws Exception {
		assertEquals(0, api.openDevice(callback, ParserThread.UsbMode.MODE_TLV));
		byte[] frame = UsbReaderLink.frame((byte) 0x11, REPLY);
		frame[frame.length - 2] ^= 0x55;
		link.toHost(frame);
		assertEquals(-4, got.poll(3, TimeUnit.SECONDS));
	}
}
