/*
 * Robolectric tests of BluetoothManager against the reader stub, reached as a simulated Bluetooth
 * device through shadow adapter and device classes. Before each test the app is granted the
 * Bluetooth connect and scan permissions, the adapter is enabled and the reader is put in range;
 * after each test the manager's resources are released. The tests cover combined USB and Bluetooth
 * search, open-exchange-close, pairing an unbonded reader through the passkey callback, printing,
 * a reply timeout, cancel, and recovery from a reply with a bad LRC. The sent queue records send
 * reports, and the got queue records replies, timeouts and error codes.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valnetia.stubs.BluetoothReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderBluetoothAdapter;
import com.valnetia.stubs.ShadowReaderBluetoothDevice;
import com.valnetia.stubs.UsbReaderLink;

import java.util.ArrayList;
import java.util.List;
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
@Config(shadows = {ShadowReaderBluetoothDevice.class, ShadowReaderBluetoothAdapter.class})
public class BluetoothManagerTest {

	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	// The reader answers COMMAND with REPLY only in tests that script it with answer. Elsewhere no
	// reply comes.
	private static final byte[] COMMAND = {(byte) 0xD1, 0x01, 0x05};
	private static final byte[] REPLY = {(byte) 0x90, 0x00, 0x42};

	private final ReaderStub reader = new ReaderStub();
	private final BlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
	// got holds three kinds of object: a byte array, the string timeout, or an Integer code. Each
	// test casts or compares with the kind it expects.
	private final CommunicationCallBack callback = new CommunicationCallBack() {
		@Override
		public void onSendOK() {
			sent.add(true);
		}

		@Override
		public void onProgress(byte[] data) {
		}

		@Override
		public void onReceive(byte[] data) {
			got.add(data);
		}

		@Override
		public void onTimeout() {
			got.add("timeout");
		}

		@Override
		public void onError(int code, String msg) {
			got.add(code);
		}
	};
	private Application app;
	private BluetoothReaderLink link;
	private BluetoothManager manager;

	// exchangeData takes a List<Byte>, so the bytes are boxed one by one.
	private static List<Byte> list(byte[] bytes) {
		List<Byte> result = new ArrayList<Byte>();
		for (byte b : bytes) {
			result.add(b);
		}
		return result;
	}

	@Before
	public void readerInRange() {
		app = RuntimeEnvironment.getApplication();
		// The permissions are granted up front so that adapter and device calls are not refused
		// for lack of them.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The last argument puts this reader in range already bonded, unlike the reader added in
		// the pairing test.
		link = BluetoothReaderLink.inRange(reader, ADDRESS, "RP450c-0001", true);
		manager = new BluetoothManager(app);
	}

	@After
	public void close() {
		manager.closeResource();
	}

	private void open() {
		assertEquals(0, manager.openDevice(ADDRESS));
	}

	@Test
	public void searchOverUsbAndBluetoothFindsBothReaders() {
		// A second reader is plugged in over USB, so the combined search finds one device on each
		// channel.
		UsbReaderLink.plugIn(new ReaderStub(), 9969, 22105, "/dev/bus/usb/001/002", "RP45");
		final List<DeviceInfo> found = new ArrayList<DeviceInfo>();
		final int[] completed = {0};
		CommunicationManagerBase.DeviceSearchListener listener = new CommunicationManagerBase.DeviceSearchListener() {
			@Override
			public void discoverOneDevice(DeviceInfo deviceInfo) {
				found.add(deviceInfo);
			}

			@Override
			public void discoverComplete() {
				completed[0]++;
			}
		};
		// The main looper is idled after starting and after stopping the search, so posted results
		// and the completion report run before the checks.
		assertEquals(0, manager.searchDevices(listener, CommunicationManagerBase.SearchMode.BLUETOOTH_USB, app, 5000));
		shadowOf(Looper.getMainLooper()).idle();
		manager.stopSearchDevices();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, found.size());
		// The USB reader is reported first, then the Bluetooth one with its name and paired state.
		assertEquals(CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV, found.get(0).getDevChannel());
		assertEquals(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, found.get(1).getDevChannel());
		assertEquals(ADDRESS, found.get(1).getIdentifier());
		assertEquals("RP450c-0001", found.get(1).getName());
		assertTrue(found.get(1).getBtPairedStatus());
		// discoverComplete must come exactly once, even though the search covered two channels.
		assertEquals(1, completed[0]);
		assertEquals(ADDRESS, manager.getBondedDevices().get(0).getIdentifier());
	}

	@Test
	public void openExchangeAndClose() throws Exception {
		reader.answer(COMMAND, REPLY);
		open();
		assertTrue(manager.isConnected());

		assertEquals(0, manager.exchangeData(list(COMMAND), 3000, callback));
		// The reply arrives through onReceive, and the first command the reader recorded must
		// equal COMMAND byte for byte.
		assertArrayEquals(REPLY, (byte[]) got.poll(3, TimeUnit.SECONDS));
		assertArrayEquals(COMMAND, reader.commands().get(0));

		manager.closeDevice();
		assertFalse(manager.isConnected());
	}

	@Test
	public void openingAnUnbondedReaderPairsItShowingThePasskey() throws Exception {
		String address = "00:11:22:AA:BB:CD";
		BluetoothReaderLink unbonded = BluetoothReaderLink.inRange(reader, address, "RP450c-0002", false);
		final BlockingQueue<Integer> passkeys = new LinkedBlockingQueue<Integer>();
		// The passkey callback is static, so it is cleared in finally to keep it from reaching
		// other tests.
		BluetoothManager.setPasskeyCallback(new BluetoothManager.PasskeyCallBack() {
			@Override
			public void onPasskey(int passkey) {
				passkeys.add(passkey);
			}
		});
		try {
			assertEquals(0, manager.openDevice(address));
		} finally {
			BluetoothManager.setPasskeyCallback(null);
		}
		// The passkey reported must match the one the simulated reader asked for, and the device
		// must end up bonded.
		assertEquals(Integer.valueOf(unbonded.passkey()), passkeys.poll(1, TimeUnit.SECONDS));
		assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getBondState());
	}

	@Test
	public void printSendsTheMessageWithANewline() {
		// printer is given only the address, with no openDevice beforehand, and the reader must
		// receive the message followed by a newline.
		assertEquals(0, manager.printer(ADDRESS, "PAID 12.50".getBytes()));
		assertArrayEquals("PAID 12.50\n".getBytes(), link.received());
	}

	@Test
	public void replyThatNeverComesEndsInTimeout() throws Exception {
		open();
		// No reply is scripted here, so the reader never answers COMMAND.
		assertEquals(0, manager.exchangeData(list(COMMAND), 500, callback));
		// The data wait is never shorter than the ACK wait of 3 s.
		assertEquals("timeout", got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void cancelledExchangeIsConfirmedByTheReader() throws Exception {
		open();
		assertEquals(0, manager.exchangeData(list(COMMAND), 3000, callback));
		// Cancel is issued only after the send is reported, so an exchange is in progress to
		// cancel.
		assertEquals(true, sent.poll(3, TimeUnit.SECONDS));
		assertEquals(0, manager.cancelExchange());
		// The reader's confirmation reaches the callback as onError with code 12.
		assertEquals(12, got.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void replyWithBadLrcIsNakedAndTakenWhenSentAgain() throws Exception {
		reader.answer(COMMAND, REPLY);
		open();
		// Only the next reply is corrupted, so the resent reply passes the LRC check.
		link.corruptNextReply();
		assertEquals(0, manager.exchangeData(list(COMMAND), 3000, callback));
		assertArrayEquals(REPLY, (byte[]) got.poll(3, TimeUnit.SECONDS));
		boolean naked = false;
		for (byte[] frame : link.frames()) {
			// Byte 1 of each frame holds its type, and at least one frame on the link must be a
			// NAK.
			naked |= frame[1] == BluetoothReaderLink.TYPE_NAK;
		}
		assertTrue(naked);
	}
}
