/*
 * Robolectric tests that send a UNS file to the reader stub over the USB TLV channel through
 * download, then check what the reader stored. Before each test, openReader writes a 5000-byte
 * image to a temporary file, plugs the reader in as a USB device, and opens it through
 * UsbManager_TLV; closeReader closes it afterwards. The DownloadCallback turns each report into a
 * string on a queue, and result skips the progress entries to return the final outcome.
 */
package com.landicorp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderUsbConnection;
import com.valnetia.stubs.ShadowReaderUsbRequest;
import com.valnetia.stubs.UsbReaderLink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderUsbConnection.class, ShadowReaderUsbRequest.class})
public class downloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ReaderStub reader = new ReaderStub();
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
	private final DownloadCallback callback = new DownloadCallback() {
		@Override
		public void onDownloadProgress(int current, int total) {
			results.add(current + "/" + total);
		}

		@Override
		public void onDownloadComplete() {
			results.add("complete");
		}

		@Override
		public void onDownloadError(int code) {
			results.add("error " + code);
		}
	};
	private final byte[] image = new byte[5000];
	private String path;
	private UsbManager_TLV usb;

	@Before
	public void openReader() throws Exception {
		for (int i = 0; i < image.length; i++) {
			// The repeating i*7 pattern makes a misplaced or dropped byte show up in the array
			// comparison.
			image[i] = (byte) (i * 7);
		}
		// Only the tag is written over the pattern, yet the test expects the whole file to arrive
		// unchanged.
		System.arraycopy("LANDI-UNS".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 9);
		File file = folder.newFile("firmware.uns");
		Files.write(file.toPath(), image);
		path = file.getPath();

		UsbReaderLink.plugIn(reader, 9969, 22105, "/dev/bus/usb/001/002", "RP45");
		usb = UsbManager_TLV.getInstance(RuntimeEnvironment.getApplication());
		// The first discovered key is taken, because the reader plugged in just above is the only
		// device.
		String id = usb.startDiscovery(RuntimeEnvironment.getApplication()).keySet().iterator().next();
		// Opening must return 0, or every test in the class fails in setup.
		assertEquals(0, usb.openDevice(id, (CommunicationCallBack) null));
	}

	@After
	public void closeReader() {
		usb.closeDevice();
	}

	/** The first result that is not progress. */
	private String result() throws InterruptedException {
		String result;
		do {
			// Each poll waits up to 3 s, so null means no outcome arrived in time, and the
			// assertion that follows fails.
			result = results.poll(3, TimeUnit.SECONDS);
		} while (result != null && result.contains("/"));
		return result;
	}

	@Test
	public void unsFileReachesTheReaderOverUsb() throws Exception {
		new download().newDownload(usb, path, callback, true);
		assertEquals("complete", result());
		// Every byte the reader stored must equal the file written in openReader.
		assertArrayEquals(image, reader.downloadedFile());
	}

	@Test
	public void cancelledDownloadSuspendsBeforeTheFirstPacket() throws Exception {
		download job = new download();
		// cancelDownload is called before downLoad starts, and the test expects the suspend code,
		// not a partial transfer.
		job.cancelDownload();
		job.downLoad(usb, path, callback, true);
		assertEquals("error " + download.DOWNLOAD_ERROR_SUSPEND_OK, result());
		// The reader's stored file must be as many zero bytes as the image, so no packet was
		// written.
		assertArrayEquals(new byte[image.length], reader.downloadedFile());
	}
}
