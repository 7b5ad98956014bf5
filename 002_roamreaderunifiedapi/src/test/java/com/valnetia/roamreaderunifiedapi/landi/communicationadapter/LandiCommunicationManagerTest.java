/*
 * Drives LandiCommunicationManager against ReaderStub and turns every connection and command
 * callback into a string in one queue, so each test asserts the exact order of events. setUp plugs
 * in a USB stub link and hands the manager its context. open() finds that device through the
 * system UsbManager and waits for "open" before any command is sent. Tests program replies with
 * reader.answer, or push frames through the link, and then read events with next(). tearDown
 * closes the manager and drains its close event.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.UsbReaderLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The rules of LandiCommunicationManager, against the reader stand-in (USB, and the audio jack for
 * a lost link). The links themselves are tested through RP450cDeviceManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LandiCommunicationManagerTest {

    /**
     * This must match the name the stub link is plugged in under, or the lookup in open() finds no
     * device.
     */
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    /**
     * Sent as hex; reader.answer keys its replies on these exact bytes.
     */
    private static final String COMMAND = "FF00010000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callbacks arrive on the manager's threads, so the test thread blocks on this queue instead
     * of sharing plain fields.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ReaderStub reader = new ReaderStub();
    private final LandiCommunicationManager manager = new LandiCommunicationManager();
    private final Application app = RuntimeEnvironment.getApplication();
    private UsbReaderLink link;

    private final ConnectionCallback connection = new ConnectionCallback() {
        @Override
        public void onOpenSuccess() {
            events.add("open");
        }

        @Override
        public void onOpenError(DeviceStatus status) {
            events.add("open error " + status);
        }

        @Override
        public void onClose(String message) {
            events.add("close " + message);
        }
    };

    /**
     * An inner class because it writes to events; one test subclasses it to chain a second
     * command.
     */
    private class Recorder implements CommandCallback {
        @Override
        public void onCommandSent(Command command, String message) {
            events.add("sent " + command);
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            events.add("timeout " + command);
        }

        @Override
        public void onProgress(Command command, ProgressMessage message, String additionalMessage) {
            events.add("progress " + message + " " + additionalMessage);
        }

        @Override
        public void onSuccess(Command command, byte[] responseData) {
            // Empty response data gives an empty hex string, which is why expected lines such as
            // "success UpdateFirmware " end in a space.
            events.add("success " + command + " " + ByteUtils.byteArray2HexString(responseData));
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] responseData) {
            // An error without data also ends in a trailing space, as in the cancel and
            // not-connected tests.
            events.add("error " + command + " " + errorCode + " " + ByteUtils.byteArray2HexString(responseData));
        }

        @Override
        public void onSuspended(Command command) {
            events.add("suspended " + command);
        }
    }

    @Before
    public void setUp() {
        // The USB manager is a process-wide instance; each test's application gets a new one.
        ReflectionHelpers.setStaticField(UsbManager_TLV.class, "mManagerInstance", null);
        // The stub is plugged in with these vendor and product ids and the name RP450c; open()
        // later finds it by DEVICE_NAME.
        link = UsbReaderLink.plugIn(reader, 9969, 22105, DEVICE_NAME, "RP450c");
        manager.setContext(app);
    }

    @After
    public void tearDown() throws Exception {
        // Closing with a null message ends a link a test may have left open; next() then takes the
        // close event, or gives up after 5 s if none comes.
        manager.close(null, connection);
        next();
    }

    private String next() throws InterruptedException {
        // This returns null after 5 s, so an event that never comes fails the following
        // assertEquals rather than hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private void open() throws InterruptedException {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // get returns null when no device of that name is plugged in.
        Device device = Device.newUsbDeviceInstance(DeviceType.RP45USB, usbManager.getDeviceList().get(DEVICE_NAME));
        manager.open(new DeviceConnectionInfo(device, null), new USBTLVConnectionBehavior(), connection);
        // Opening is asynchronous; waiting for onOpenSuccess keeps commands from being sent before
        // the link is up.
        assertEquals("open", next());
    }

    @Test
    public void lostLinkEndsInOnCloseWithTheLinksMessage() throws Exception {
        // The audio jack link is used here because unplugging it is how a lost link is simulated.
        AudioReaderLink audio = AudioReaderLink.plugIn(reader, new SquareModem(new AudioCommParam()));
        manager.open(new DeviceConnectionInfo(Device.newAudioJackDeviceInstance(DeviceType.RP450c), null),
                new AJConnectionBehavior(), connection);
        assertEquals("open", next());
        audio.unplug();
        String event = next();
        // Only the form is checked: the message comes from the link and must not be null.
        assertTrue(event, event.startsWith("close ") && !event.equals("close null"));
        // After the loss the manager is back in STATE_IDLE.
        assertEquals(DeviceStatus.STATE_IDLE, manager.getDeviceStatus());
    }

    @Test
    public void statusWordOtherThan9000EndsInOnErrorWithItsErrorCode() throws Exception {
        // The last two bytes, 6A80, are the status word; the 1234 before them is passed to onError
        // as the response data, and LookupTest maps 0x6A80 to InvalidParameters.
        reader.answer(ByteUtils.hexString2Bytes(COMMAND), ByteUtils.hexString2Bytes("12346A80"));
        open();
        manager.execute(Command.ReadVersion, COMMAND, 3000, new Recorder());
        assertEquals("sent ReadVersion", next());
        assertEquals("error ReadVersion InvalidParameters 1234", next());
    }

    @Test
    public void replyThatNeverComesEndsInTimeout() throws Exception {
        open();
        // No reply is programmed, so the 300 ms timeout fires well inside next()'s 5 s.
        manager.execute(Command.ReadVersion, COMMAND, 300, new Recorder());
        assertEquals("sent ReadVersion", next());
        assertEquals("timeout ReadVersion", next());
    }

    @Test
    public void cancelledCommandEndsInTheCancelledError() throws Exception {
        open();
        // No reply is programmed, so the swipe wait stays pending until cancelExecute.
        manager.execute(Command.WaitForMagneticCardSwipe, COMMAND, 3000, new Recorder());
        assertEquals("sent WaitForMagneticCardSwipe", next());
        // cancelExecute returns true here because a command is pending; the cancel arrives as
        // onError with no data.
        assertTrue(manager.cancelExecute());
        assertEquals("error WaitForMagneticCardSwipe CommandCancelledUponReceiptOfACancelWaitCommand ", next());
    }

    @Test
    public void progressFrameReachesOnProgressAndRestartsTheTimeout() throws Exception {
        open();
        long start = System.currentTimeMillis();
        manager.execute(Command.EMVStartTransaction, COMMAND, 1000, new Recorder());
        assertEquals("sent EMVStartTransaction", next());
        Thread.sleep(500);
        long progressAt = System.currentTimeMillis();
        // A frame of type 0x12 carrying C0 01 reaches onProgress as ApplicationSelectionStarted,
        // with the data as hex in additionalMessage.
        link.toHost(UsbReaderLink.frame((byte) 0x12, new byte[] {(byte) 0xC0, 0x01}));
        assertEquals("progress ApplicationSelectionStarted C001", next());
        assertEquals("timeout EMVStartTransaction", next());
        long end = System.currentTimeMillis();
        // Timeout 1000 ms, progress at about 500 ms. If the progress restarts the timer, the
        // timeout comes at about 1500 ms, above 1300; without the restart it would come at about
        // 1000 ms.
        assertTrue(end - start > 1300);
        // The timeout must come a full timeout after the progress, less 100 ms of scheduling
        // slack.
        assertTrue(end - progressAt >= 900);
    }

    @Test
    public void commandCanBeSentFromTheCallbackOfTheLastOne() throws Exception {
        // The reply is 01 followed by status word 9000, so onSuccess gets 01.
        reader.answer(ByteUtils.hexString2Bytes(COMMAND), ByteUtils.hexString2Bytes("019000"));
        // For this reply the second command ends in onSuspended rather than in success or error.
        reader.answer(ByteUtils.hexString2Bytes("FF01"), ByteUtils.hexString2Bytes("63F2"));
        open();
        manager.execute(Command.ReadVersion, COMMAND, 3000, new Recorder() {
            @Override
            public void onSuccess(Command command, byte[] responseData) {
                super.onSuccess(command, responseData);
                // A command issued from inside the previous command's onSuccess is sent, as the
                // "sent JsonProvisioning" event shows.
                manager.execute(Command.JsonProvisioning, "FF01", 3000, new Recorder());
            }
        });
        assertEquals("sent ReadVersion", next());
        assertEquals("success ReadVersion 01", next());
        assertEquals("sent JsonProvisioning", next());
        assertEquals("suspended JsonProvisioning", next());
    }

    @Test
    public void firmwareFileReachesTheReaderThenTheLinkCloses() throws Exception {
        // Only the "LANDI-UNS" tag is set and the remaining 4991 bytes are zero; the whole file
        // must reach the reader byte for byte.
        byte[] image = new byte[5000];
        System.arraycopy("LANDI-UNS".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 9);
        File file = folder.newFile("firmware.uns");
        Files.write(file.toPath(), image);
        open();
        manager.updateFirmware(file.getPath(), 0, new Recorder(), connection);
        assertEquals("sent UpdateFirmware", next());
        String event;
        // Skips any number of progress events; a null from a timed-out next() ends the loop and
        // fails the assertion below.
        do {
            event = next();
        } while (event != null && event.startsWith("progress"));
        assertEquals("success UpdateFirmware ", event);
        // After a successful update the manager closes the link with this fixed message.
        assertEquals("close Reader restarts after the firmware update", next());
        assertArrayEquals(image, reader.downloadedFile());
    }

    @Test
    public void withoutLinkCommandsFailAndCloseStillReports() throws Exception {
        // Without open() the command fails at once with CardReaderNotConnected and no "sent" event
        // comes before it.
        manager.execute(Command.ReadVersion, COMMAND, 3000, new Recorder());
        assertEquals("error ReadVersion CardReaderNotConnected ", next());
        // onClose is still called, with the given message, when nothing was open.
        manager.close("bye", connection);
        assertEquals("close bye", next());
    }
}
