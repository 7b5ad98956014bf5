/*
 * Exercises the reader's device-control commands on an RP450c session over Bluetooth, checking
 * each call's frame and its reported response. Each test registers the reader's reply first, then
 * calls ConfigurationManager with session.responses as handler. It then reads the response queued
 * there and compares the last frame the reader received with the expected hex. The before and
 * after hooks give every test its own connected session and free it afterwards, so replies and
 * sent frames never carry over between tests.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LEDMode;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Device control end to end: RoamReaderUnifiedAPI's manager, LandiCommunicationManager, the
 * Bluetooth link and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlEndToEndTest {

    /**
     * Created anew before each test and released after it; gives the manager, the reader's log of
     * received frames and the queue of handler responses.
     */
    private ReaderSession session;

    @Before
    public void connect() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
    }

    @After
    public void release() {
        session.release();
    }

    /**
     * Hex of the most recent frame the reader received; it throws if nothing was sent, because
     * index size() - 1 is then -1.
     */
    private String lastCommand() {
        return ByteUtils.byteArray2HexString(session.reader.commands().get(session.reader.commands().size() - 1));
    }

    /**
     * The reader answers commandHex with success; call must send it and give the handler a
     * success of the given command.
     */
    private void succeeds(String commandHex, Command command, Consumer<ConfigurationManager> call) throws Exception {
        // Registered before the call so the reader already has the reply when the frame arrives;
        // without it no success would reach the queue.
        session.answer(commandHex, "9000");
        call.accept(session.manager.getConfigurationManager());
        // Blocks on the handler's queue, so it relies on the call having reported exactly one
        // response for this command.
        Map response = session.responses.next();
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        // Comparing the last frame, not any frame, also proves nothing further was sent after the
        // command.
        assertEquals(commandHex, lastCommand());
    }

    @Test
    public void generateBeepSucceeds() throws Exception {
        succeeds(LandiCommandHelper.getGenerateBeepCommand(), Command.GenerateBeep,
                configuration -> configuration.generateBeep(session.responses));
    }

    @Test
    public void resetDeviceTellsTheCommandWentThenSucceeds() throws Exception {
        succeeds(LandiCommandHelper.getResetReaderCommand(), Command.ResetDevice,
                configuration -> configuration.resetDevice(session.responses));
        // Progress messages form their own queue, read here after the final response; the check
        // only needs the CommandSent text followed by a space.
        assertTrue(session.responses.nextProgress().startsWith(ProgressMessage.CommandSent + " "));
    }

    @Test
    public void turnOffDeviceSucceeds() throws Exception {
        succeeds(LandiCommandHelper.getTurnOffDeviceCommand(), Command.TurnOffDevice,
                configuration -> configuration.turnOffDevice(session.responses));
    }

    @Test
    public void ledControlSendsEachLedsPatternInOrder() throws Exception {
        // One four-byte pattern per LED, in the order the four modes are passed: Blinking, Off,
        // On, Off; both Off positions come out as four zero bytes.
        succeeds("FF0A010210" + "01F401F4" + "00000000" + "FFFF0000" + "00000000" + "00", Command.LedControl,
                configuration -> configuration.ledControl(LEDMode.Blinking, LEDMode.Off, LEDMode.On, LEDMode.Off, session.responses));
    }

    @Test
    public void enableiApSucceeds() throws Exception {
        succeeds(LandiCommandHelper.getEnableiAPCommand(true), Command.EnableiAP,
                configuration -> configuration.enableiAP(true, session.responses));
    }

    @Test
    public void bluetoothPairingWithAPinSendsThePin() throws Exception {
        String pairing = LandiCommandHelper.getBluetoothPairingCommand(PairingBluetoothMode.PinCode, "1234");
        succeeds(pairing, Command.BluetoothPairing,
                configuration -> configuration.bluetoothPairing(PairingBluetoothMode.PinCode, "1234", session.responses));
        // The PIN "1234" must travel hex-encoded inside the pairing frame, not only be accepted by
        // the call.
        assertTrue(pairing.contains("31323334"));
    }

    @Test
    public void sendRawcommandGivesTheReplyWithAndWithoutItsStatusWord() throws Exception {
        // Replies are matched by the start of the frame, so "FF0001" answers "FF00010000" and
        // "FF0002" answers "FF00020000", each with its own payload.
        session.answer("FF0001", "ABCD9000");
        session.answer("FF0002", "EF016A80");

        session.manager.getConfigurationManager().sendRawcommand("FF00010000", session.responses);
        Map response = session.responses.next();
        assertEquals(Command.RawCommand, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        // RawResponse drops the trailing two-byte status word: "ABCD9000" gives "ABCD", while the
        // full reply stays under RawResponseWithResponseCode.
        assertEquals("ABCD", response.get(Parameter.RawResponse));
        assertEquals("ABCD9000", response.get(Parameter.RawResponseWithResponseCode));
        assertEquals("FF00010000", lastCommand());

        // A reader error keeps the payload and its status word.
        session.manager.getConfigurationManager().sendRawcommand("FF00020000", session.responses);
        response = session.responses.next();
        // Status word 6A80 turns the answer into an error with InvalidParameters, yet the payload
        // "EF01" is still split off as it is on success.
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
        assertEquals("EF01", response.get(Parameter.RawResponse));
        assertEquals("EF016A80", response.get(Parameter.RawResponseWithResponseCode));
    }
}
