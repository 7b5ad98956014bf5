/*
 * Drives log capture end to end. The API's startLogCapture and stopLogCapture report a Boolean
 * through a callback, and a successful stop reads the reader's log page by page into the chosen
 * file. ReaderSession connects a manager to the ReaderStub, answer and answerInTurn set canned
 * replies, and sent() lists the commands the reader received after connecting. Each test therefore
 * checks both the outcomes and the exact command order. The LogUtils production mode and file path
 * are static, so they are reset after every test.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log capture of RoamReaderUnifiedAPI and the log commands of its manager, on the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureEndToEndTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callback results, taken in order by outcome().
     */
    private final LinkedBlockingQueue<Boolean> outcomes = new LinkedBlockingQueue<>();
    private ReaderSession session;

    @After
    public void release() {
        LogUtils.setProductionMode(false);
        // A null path stops any later appends to this test's deleted file.
        LogUtils.setLoggingFilePath(null);
        if (session != null) {
            session.release();
        }
    }

    /** A log page: the more-to-come flag, the text, then the status word. */
    private static String page(boolean more, String text) {
        // For example, page(false, "page 2") is "00", then the hex of the ASCII bytes of "page 2",
        // then "9000".
        return (more ? "01" : "00") + ByteUtils.byteArray2HexString(text.getBytes(StandardCharsets.US_ASCII)) + "9000";
    }

    private boolean outcome() throws InterruptedException {
        // Waits up to 10 s while running the main looper. If no callback came, the null is unboxed
        // by assertTrue or assertFalse and fails with a NullPointerException.
        return ReaderSession.poll(outcomes);
    }

    @Test
    public void theReadersPagedLogEndsUpInTheFile() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        session.answer(LandiCommandHelper.getStartLogRecordCommand(false), "9000");
        session.answer(LandiCommandHelper.getStopLogRecordCommand(), "9000");
        // The first retrieve gets a page with the flag set and the second gets the final page, so
        // exactly two retrieve commands are expected.
        session.answerInTurn(LandiCommandHelper.getRetrieveLogCommand(), page(true, "reader log page 1;"), page(false, "page 2"));
        File file = folder.newFile("reader.log");

        session.api.startLogCapture(file.getPath(), outcomes::add);
        assertTrue(outcome());
        session.api.stopLogCapture(outcomes::add);
        assertTrue(outcome());

        // Uses endsWith rather than equals, so other lines written to the file before the pages
        // don't matter; the two pages are joined with no separator.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).endsWith("reader log page 1;page 2"));
        assertEquals(Arrays.asList(LandiCommandHelper.getStartLogRecordCommand(false), LandiCommandHelper.getStopLogRecordCommand(),
                LandiCommandHelper.getRetrieveLogCommand(), LandiCommandHelper.getRetrieveLogCommand()), sent());
    }

    @Test
    public void captureThatCannotStartOrStopReportsFalse() throws Exception {
        String path = folder.newFile("reader.log").getPath();
        // Fresh API instances that never gave out a manager report false for both calls.
        new RoamReaderUnifiedAPI().startLogCapture(path, outcomes::add);
        assertFalse(outcome());
        new RoamReaderUnifiedAPI().stopLogCapture(outcomes::add);
        assertFalse(outcome());

        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        // Production mode makes start report false, and the command list checked below shows it
        // sent nothing to the reader either.
        LogUtils.setProductionMode(true);
        session.api.startLogCapture(path, outcomes::add);
        assertFalse(outcome());
        // Turned back off so the stop below runs normally.
        LogUtils.setProductionMode(false);

        // A stop the reader refuses reads no log.
        session.answer(LandiCommandHelper.getStopLogRecordCommand(), "6F00");
        session.api.stopLogCapture(outcomes::add);
        assertFalse(outcome());
        assertEquals(Arrays.asList(LandiCommandHelper.getStopLogRecordCommand()), sent());
    }

    @Test
    public void logCommandsOverUsb() throws Exception {
        session = ReaderSession.overUsb(DeviceType.RP45USB);
        ConfigurationManager configuration = session.manager.getConfigurationManager();
        // LinkedHashMap keeps insertion order, which must match the order in the final command
        // list.
        Map<Command, Consumer<ReaderSession.Responses>> calls = new LinkedHashMap<>();
        calls.put(Command.StartLogRecordViaUSB, configuration::startLogRecordViaUSB);
        calls.put(Command.StopLogRecordViaUSB, configuration::stopLogRecordViaUSB);
        calls.put(Command.DeleteLog, configuration::deleteLog);
        calls.put(Command.ResetLog, configuration::resetLog);
        session.answer(LandiCommandHelper.getStartLogRecordViaUSBCommand(), "9000");
        session.answer(LandiCommandHelper.getStopLogRecordViaUSBCommand(), "9000");
        session.answer(LandiCommandHelper.getDeleteLogCommand(), "9000");
        session.answer(LandiCommandHelper.getResetLogCommand(), "9000");
        for (Map.Entry<Command, Consumer<ReaderSession.Responses>> call : calls.entrySet()) {
            // Each call's response is taken before the next call, so each response is checked
            // against the command that produced it.
            call.getValue().accept(session.responses);
            Map response = session.responses.next();
            assertEquals(call.getKey(), response.get(Parameter.Command));
            assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        }
        session.answer(LandiCommandHelper.getRetrieveLogCommand(), page(false, "usb log"));
        configuration.retrieveLog(session.responses);
        // DeviceLogs holds only the page text, without the leading flag and the trailing "9000".
        assertEquals("usb log", session.responses.next().get(Parameter.DeviceLogs));

        assertEquals(Arrays.asList(LandiCommandHelper.getStartLogRecordViaUSBCommand(), LandiCommandHelper.getStopLogRecordViaUSBCommand(),
                LandiCommandHelper.getDeleteLogCommand(), LandiCommandHelper.getResetLogCommand(),
                LandiCommandHelper.getRetrieveLogCommand()), sent());
    }

    /** The commands the reader got after connecting, as hex. */
    private List<String> sent() {
        // Hex strings in the order the reader got them, for comparison with the LandiCommandHelper
        // command strings.
        List<String> commands = new ArrayList<>();
        for (byte[] command : session.reader.commands()) {
            commands.add(ByteUtils.byteArray2HexString(command));
        }
        return commands;
    }
}
