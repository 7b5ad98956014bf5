package com.landicorp.usb.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.usb.parser.ParserThread;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderUsbConnection;
import com.valnetia.stubs.UsbReaderLink;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbConnection.class)
public class UsbManagerAPITest {

	@Test
	public void tlvCommandIsAnswered() throws Exception {
		ReaderStub reader = new ReaderStub();
		reader.answer(new byte[] {(byte) 0xD1, 0x01}, new byte[] {(byte) 0x90, 0x00});
		UsbReaderLink.plugIn(reader, 9969, 22105, "/dev/bus/usb/001/002", "RP45");
		final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(4);
		UsbManagerAPI api = new UsbManagerAPI(RuntimeEnvironment.getApplication());
		Map<String, String> found = api.StartDiscovery(true);
		assertEquals(1, found.size());
		String id = found.keySet().iterator().next();
		assertEquals("RP45", found.get(id));
		assertEquals(0, api.openDevice(id, new UsbCallback() {
			@Override
			public void onReceive(byte type, int len, byte[] value) {
				got.add(value);
			}

			@Override
			public void onError(int error) {
				got.add(error);
			}
		}, ParserThread.UsbMode.MODE_TLV));
		byte[] cmd = {(byte) 0xD1, 0x01, 0x05};
		assertEquals(0, api.writeDevice((byte) 0x11, cmd.length, cmd, 3000));
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, (byte[]) got.poll(3, TimeUnit.SECONDS));
		assertArrayEquals(cmd, reader.commands().get(0));
		api.closeDevice();
	}
}
