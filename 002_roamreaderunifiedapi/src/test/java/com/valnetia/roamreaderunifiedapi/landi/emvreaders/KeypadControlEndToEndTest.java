/*
 * Exercises the keypad control over a USB session, checking how each prompt's command is built,
 * how the reader's reply is split into response fields and which bad arguments or short replies
 * are refused. Each test scripts replies by command prefix, calls a keypad method and reads the
 * next response map from session.responses, then compares the last raw command sent with the
 * command helper's output. PIN prompts parse a PIN block, KSN and optional MAC by position; the
 * OnGuard prompt depends on the virtual track kept from an earlier swipe, so that swipe must
 * happen first. One test turns off posting responses to the UI thread, which release restores.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The keypad end to end: RoamReaderUnifiedAPI's manager of an RP750x (a MOBY5500 for the key
 * press), its KeyPadControl, LandiCommunicationManager, the USB link and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadControlEndToEndTest {

    /**
     * Sixteen hex characters, the 8 bytes the PIN prompts read first from a reply.
     */
    private static final String PIN_BLOCK = "0123456789ABCDEF";
    /**
     * Twenty hex characters, the 10 bytes read right after the PIN block.
     */
    private static final String KSN = "FFFF9876543210E00001";

    private ReaderSession session;

    @After
    public void release() {
        // Restored before release so a test that turned it off leaves the setting as the others
        // expect; this runs even after a failed assertion.
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(true);
        session.release();
    }

    private KeyPadControl keypad(DeviceType type) throws Exception {
        // Each test opens its own session so it can choose the device type; release ends it.
        session = ReaderSession.overUsb(type);
        return session.manager.getKeypadControl();
    }

    private String lastCommand() {
        List<byte[]> commands = session.reader.commands();
        // The raw bytes of the most recent command as hex text, so expected commands are compared
        // as strings.
        return ByteUtils.byteArray2HexString(commands.get(commands.size() - 1));
    }

    private static String ascii(String text) {
        return HexUtils.convertASCII2HexaDecimal(text);
    }

    /**
     * The next response, which must be a success of the given command.
     */
    private Map success(Command command) throws Exception {
        Map response = session.responses.next();
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }

    @Test
    public void tdesPinPromptGivesPinBlockKsnAndMacAndRefusesAShortReply() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        String prompt = LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "1234", "A1B2",
                false, 30, KeyPadControl.PinByPassOption.PinByPassOptionDefault);
        // The reply is cut by position: 16 hex characters for the PIN block, 20 for the KSN, and
        // what is left before the 9000 status as the MAC.
        session.answer(prompt, PIN_BLOCK + KSN + "C3D4E5F6" + "9000");

        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "1234", "A1B2", false, 30, session.responses);
        Map response = success(Command.KeyPadControl);
        assertEquals(PIN_BLOCK, response.get(Parameter.EncryptedIsoPinBlock));
        assertEquals(KSN, response.get(Parameter.KSN));
        assertEquals("C3D4E5F6", response.get(Parameter.MACData));
        assertEquals(prompt, lastCommand());

        // A reply too short for a PIN block and a KSN.
        session.answer(LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "5678", "A1B2",
                false, 30, KeyPadControl.PinByPassOption.PinByPassOptionDefault), PIN_BLOCK + "9000");
        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "5678", "A1B2", false, 30, session.responses);
        // 8 bytes of data where 18 are needed give an InvalidCommandResponse error rather than a
        // success with fields missing.
        response = session.responses.next();
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidCommandResponse, response.get(Parameter.ErrorCode));
    }

    @Test
    public void masterSessionPinPromptGivesThePinBlock() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        String prompt = LandiCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.FRENCH, "00", "02", "1234", true, 30);
        // This form reads only the PIN block; no KSN or MAC follows it.
        session.answer(prompt, PIN_BLOCK + "9000");

        keypad.promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode.FRENCH, "00", "02", "1234", true, 30, session.responses);
        Map response = success(Command.KeyPadControl);
        assertEquals(PIN_BLOCK, response.get(Parameter.EncryptedIsoPinBlock));
        assertEquals(prompt, lastCommand());
    }

    @Test
    public void onGuardPinPromptSendsThePanOfTheLastSwipe() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        String virtualTrack = "1122334455667788";
        // A swiped card: track 4 (the virtual track), status 0000, 8 bytes.
        session.answer("FF8110", "02" + "04" + "0000" + "0008" + virtualTrack + "9000");
        session.answer(LandiCommandHelper.getEncryptedDataStatusCommand(), "0100" + ascii(KSN) + "00".repeat(21) + "9000");
        // The OnGuard prompt is answered by its FF080008 prefix with a PIN block and KSN.
        session.answer("FF080008", PIN_BLOCK + KSN + "9000");
        Map<Parameter, Object> start = new HashMap<>();
        start.put(Parameter.Command, Command.EMVStartTransaction);
        // The transaction must run first: its swipe reply leaves the virtual track that the
        // OnGuard prompt sends in place of a PAN.
        session.manager.getTransactionManager().sendCommand(start, session.responses);
        assertEquals(virtualTrack, session.responses.next().get(Parameter.VirtualTrackData));

        // The PAN argument is empty; the command built carries the virtual track from the swipe,
        // as the expected command below shows.
        keypad.promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "", false, 30,
                KeyPadControl.PinByPassOption.PinByPassOptionDefault, session.responses);
        Map response = success(Command.KeyPadControl);
        assertEquals(PIN_BLOCK, response.get(Parameter.EncryptedIsoPinBlock));
        assertEquals(LandiCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "", false, 30,
                KeyPadControl.PinByPassOption.PinByPassOptionDefault, virtualTrack), lastCommand());
    }

    @Test
    public void pinPromptWithoutPinIsBypassAndBadArgumentsAreRefusedUnsent() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        // The reply is only the 9000 status, with no PIN block.
        session.answer(LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "1234", "",
                false, 30, KeyPadControl.PinByPassOption.PinByPassOptionAllowedEnterKey), "9000");

        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "1234", "", false, 30,
                KeyPadControl.PinByPassOption.PinByPassOptionAllowedEnterKey, session.responses);
        // With bypass by the Enter key allowed, a reply without PIN data is reported as a
        // PIN_BY_PASS error.
        Map response = session.responses.next();
        assertEquals(Command.KeyPadControl, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.PIN_BY_PASS, response.get(Parameter.ErrorCode));

        int sent = session.reader.commands().size();
        // 0x10000 is one past the largest two-byte value; the call is refused with
        // InvalidParameters before anything reaches the reader, as the unchanged command count
        // shows.
        keypad.promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "01", "1234", "", false, 0x10000, session.responses);
        response = session.responses.next();
        assertEquals(Command.KeyPadControl, response.get(Parameter.Command));
        assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
        assertEquals(sent, session.reader.commands().size());
    }

    @Test
    public void keyedCardDataGivesPanAndExpiryForTheFieldsAsked() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        // Tagged reply: DF8228 with 0x10 bytes of ASCII PAN, then DF8229 with 4 bytes of ASCII
        // YYMM.
        String card = "DF822810" + ascii("4111111111111111") + "DF822904" + ascii("1228");
        session.answer(LandiCommandHelper.getCollectKeyedCardDataCommand(), card + "9000");
        // Without the reader's tags: PAN length, PAN, YYMM, security code length, security code.
        session.answer("FF84010100", "10" + ascii("4111111111111111") + ascii("1228") + "03" + ascii("123") + "9000");

        keypad.collectKeyedCardData(session.responses);
        Map response = success(Command.CollectKeyedCardData);
        assertEquals("4111111111111111", response.get(Parameter.ManuallyEnteredPAN));
        assertEquals("1228", response.get(Parameter.ManuallyEnteredExpiryDate));
        // The redacted number keeps the first six and last four digits and masks the six between
        // them.
        assertEquals("411111******1111", response.get(Parameter.RedactedCardNumber));
        assertEquals(LandiCommandHelper.getCollectKeyedCardDataCommand(), lastCommand());

        // This form sends FF84010100 and gets the untagged reply scripted above, which also
        // carries the security code.
        keypad.collectKeyedCardData(KeyedData.PanExpiryDateAndSecurityCode, session.responses);
        response = success(Command.CollectKeyedCardData);
        assertEquals("4111111111111111", response.get(Parameter.ManuallyEnteredPAN));
        assertEquals("123", response.get(Parameter.CardSecurityCode));
        assertEquals("FF84010100", lastCommand());
    }

    @Test
    public void encryptedKeyedCardDataGetsItsKsnFromTheEncryptedDataStatus() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        // DF8228 holds the masked PAN and DF8226 the 4 encrypted bytes.
        session.answer(LandiCommandHelper.getCollectKeyedCardDataCommand(),
                "DF822810" + ascii("411111******1111") + "DF822604" + "01020304" + "9000");
        // Status 1: the KSN only, padded to 41 bytes.
        session.answer(LandiCommandHelper.getEncryptedDataStatusCommand(), "0100" + ascii(KSN) + "00".repeat(21) + "9000");

        // The collect command goes first and the encrypted data status second; the KSN comes only
        // from the second reply.
        keypad.collectKeyedCardDataOnGuard(session.responses);
        Map response = success(Command.CollectKeyedCardDataOnGuard);
        assertEquals("411111******1111", response.get(Parameter.ManuallyEnteredPAN));
        assertEquals("01020304", response.get(Parameter.RoamEncryptedEMVdata));
        // The packed track is "$77$" followed by the Base64 of the encrypted bytes: 01 02 03 04
        // encodes as AQIDBA==.
        assertEquals("$77$AQIDBA==", response.get(Parameter.PackedEncryptedTrack));
        // The status reply carries the KSN as ASCII characters, decoded here to the same text as
        // the constant.
        assertEquals(KSN, response.get(Parameter.KSN));
        List<byte[]> commands = session.reader.commands();
        assertEquals(LandiCommandHelper.getCollectKeyedCardDataCommand(),
                ByteUtils.byteArray2HexString(commands.get(commands.size() - 2)));
        assertEquals(LandiCommandHelper.getEncryptedDataStatusCommand(), lastCommand());
    }

    @Test
    public void zipCodeAndTipAreReadAsText() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        // The prompts send the timeout (60 s in ms) in two bytes.
        String zip = LandiCommandHelper.getKeypadCollectCommand(Command.CollectZipCode, 60).toUpperCase();
        String tip = LandiCommandHelper.getKeypadCollectCommand(Command.CollectTipAmount, 60).toUpperCase();
        // The replies are ASCII text, decoded to "94043" and "250".
        session.answer(zip, ascii("94043") + "9000");
        session.answer(tip, ascii("250") + "9000");

        keypad.collectZipCode(session.responses);
        assertEquals("94043", success(Command.CollectZipCode).get(Parameter.ZipCode));
        assertEquals(zip, lastCommand());

        keypad.collectTipAmount(session.responses);
        assertEquals("250", success(Command.CollectTipAmount).get(Parameter.TipAmount));
        assertEquals(tip, lastCommand());
    }

    /**
     * The reader's abort status (FFFF) is named for the prompt it ends, in the map as the handler
     * is given it. Responses are delivered on the reader's thread here, so the map is taken at the
     * call.
     */
    @Test
    public void abortedZipCodeAndTipPromptsAreNamedForThePrompt() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.RP750x);
        // Turned off so the handler runs on the reader's thread and the blocking poll below can
        // receive it; release turns it back on.
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);
        // One prefix matches both the zip code and tip prompts, and FFFF is a bare abort status
        // with no data and no 9000.
        session.answer("FF880300", "FFFF");
        LinkedBlockingQueue<Map> given = new LinkedBlockingQueue<>();
        DeviceResponseHandler handler = new DeviceResponseHandler() {
            @Override
            public void onResponse(Map responseData) {
                given.add(new HashMap<>(responseData));
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
            }
        };

        keypad.collectZipCode(handler);
        // poll gives null if nothing arrives within 10 seconds, and the next line then throws.
        Map response = given.poll(10, TimeUnit.SECONDS);
        assertEquals(Command.CollectZipCode, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.CollectZipCodeAborted, response.get(Parameter.ErrorCode));

        // The same FFFF reply maps to a different error code per prompt: CollectZipCodeAborted
        // before, TipEntryAborted here.
        keypad.collectTipAmount(handler);
        response = given.poll(10, TimeUnit.SECONDS);
        assertEquals(Command.CollectTipAmount, response.get(Parameter.Command));
        assertEquals(ErrorCode.TipEntryAborted, response.get(Parameter.ErrorCode));
    }

    @Test
    public void captureKeyPressOnAMobySendsATwoByteTimeoutAndNamesTheKey() throws Exception {
        KeyPadControl keypad = keypad(DeviceType.MOBY5500);
        // The single reply byte 0D is reported as "Enter Key".
        session.answer("FF09000002", "0D9000");

        keypad.captureKeyPress(300, session.responses);
        assertEquals("Enter Key", success(Command.CaptureKeyPress).get(Parameter.CaptureKeyPress));
        // 300 goes out as the two bytes 01 2C, high byte first, after the FF09000002 prefix and
        // before a trailing 00.
        assertEquals("FF09000002012C00", lastCommand());
    }
}
