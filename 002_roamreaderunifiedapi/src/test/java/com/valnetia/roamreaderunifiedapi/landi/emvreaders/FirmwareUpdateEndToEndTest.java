/*
 * Sends a two-part firmware image through ConfigurationManager over Bluetooth and over USB, and
 * checks both the finished and the cancelled case. The image is written to a temporary file whose
 * path the manager receives. A finished update reports progress, gets success, leaves the whole
 * image on the reader and ends with the reader disconnecting. A cancelled one must send the
 * SUSPEND frame, report an error, leave the reader's copy incomplete and leave the manager ready.
 * A manager for an RP350x, never connected, refuses both firmware calls.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static com.valnetia.roamreaderunifiedapi.UnsFiles.image;
import static com.valnetia.roamreaderunifiedapi.UnsFiles.subFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Firmware update of a manager from RoamReaderUnifiedAPI on the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateEndToEndTest {

    /**
     * Exact frame expected among the reader's received commands once a transfer is cancelled.
     */
    private static final byte[] SUSPEND = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'S'};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two sub-files built by UnsFiles; small enough to go out in a single frame.
     */
    private final byte[] image = image(subFile("RP450C", "CTRL", "1.2", "3", "A"), subFile("RP450C", "USER", "2.0", "1", "B"));
    private ReaderSession session;

    @After
    public void release() {
        // Null when a test never opened a session, as in the RP350x test.
        if (session != null) {
            session.release();
        }
    }

    private String file(byte[] data) throws Exception {
        // Created under the rule's folder, which is removed after each test.
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /**
     * The file reaches the reader with its progress reported, then the reader restarts.
     */
    private void assertUpdated() throws Exception {
        assertTrue(session.responses.nextProgress().contains("UpdateFirmware sent"));
        // "1/1": the whole image fits one frame.
        assertEquals("CommandSent 1/1", session.responses.nextProgress());
        Map response = session.responses.next();
        assertEquals(Command.UpdateFirmware, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        assertArrayEquals(image, session.reader.downloadedFile());
        // After the update the reader restarts, which shows up as the session's next status.
        assertEquals("disconnected", session.nextStatus());
    }

    @Test
    public void overBluetooth() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        session.manager.getConfigurationManager().updateFirmware(file(image), session.responses);
        assertUpdated();
    }

    @Test
    public void overUsb() throws Exception {
        session = ReaderSession.overUsb(DeviceType.RP45USB);
        // The USB call passes an extra argument 2 to the update.
        session.manager.getConfigurationManager().updateFirmware(file(image), 2, session.responses);
        assertUpdated();
    }

    /**
     * Cancelled, the transfer is suspended on the reader and the update ends in an error.
     */
    private void assertCancelled(byte[] sent) throws Exception {
        Map response = session.responses.next();
        assertEquals(Command.UpdateFirmware, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertTrue(session.reader.commands().stream().anyMatch(command -> Arrays.equals(SUSPEND, command)));
        // The cancelled transfer must not leave the whole file on the reader.
        assertFalse(Arrays.equals(sent, session.reader.downloadedFile()));
        // Cancelling must return the manager to ready instead of leaving it stuck in the update.
        assertTrue(session.manager.isReady());
    }

    @Test
    public void cancelledOverBluetoothBetweenFrames() throws Exception {
        // 16384 bytes of filler make the image go out in five frames, so there is time to cancel
        // between them.
        byte[] filler = new byte[4 * 4096];
        Arrays.fill(filler, (byte) 0x5A);
        byte[] large = image(subFile("RP450C", "CTRL", "1.2", "3", "A"), filler);
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        ConfigurationManager configuration = session.manager.getConfigurationManager();
        configuration.updateFirmware(file(large), session.responses);
        // Skips the first progress message to reach the frame counter.
        session.responses.nextProgress();
        assertEquals("CommandSent 1/5", session.responses.nextProgress());
        // Cancelled after frame 1 of 5 has been reported sent.
        configuration.cancelFirmwareUpdate();
        assertCancelled(large);
    }

    @Test
    public void cancelledOverUsbBeforeTheFirstPacket() throws Exception {
        session = ReaderSession.overUsb(DeviceType.RP45USB);
        ConfigurationManager configuration = session.manager.getConfigurationManager();
        configuration.updateFirmware(file(image), session.responses);
        // Called straight after starting, before the first packet goes over USB.
        configuration.cancelFirmwareUpdate();
        assertCancelled(image);
    }

    @Test
    public void enableFirmwareUpdateMode() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        session.answer(LandiCommandHelper.getEnableFirmwareUpdateCommand(), "9000");
        session.manager.getConfigurationManager().enableFirmwareUpdateMode(session.responses);
        Map response = session.responses.next();
        assertEquals(Command.EnableFirmwareUpdateMode, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
    }

    @Test
    public void readerWithoutFirmwareUpdateRefusesBoth() throws Exception {
        // This manager is never connected and the reader is not asked.
        ConfigurationManager configuration = new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP350x).getConfigurationManager();
        ReaderSession.Responses responses = new ReaderSession.Responses();
        configuration.updateFirmware(file(image), responses);
        configuration.enableFirmwareUpdateMode(responses);
        // Both refusals arrive in call order and carry NOT_SUPPORTED_BY_READER.
        for (Command command : new Command[] {Command.UpdateFirmware, Command.EnableFirmwareUpdateMode}) {
            Map response = responses.next();
            assertEquals(command, response.get(Parameter.Command));
            assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, response.get(Parameter.ErrorCode));
        }
    }
}
