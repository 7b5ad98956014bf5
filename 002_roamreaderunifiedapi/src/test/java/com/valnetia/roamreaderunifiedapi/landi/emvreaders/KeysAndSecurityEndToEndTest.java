/*
 * Checks key loading, the E2EE configuration, RSA-OAEP key handling and remote key injection
 * through the configuration manager of a Bluetooth session. Each test scripts the reader's replies
 * by command prefix, calls the API, then checks the next response's command and code and, where it
 * matters, the exact last command sent. Argument checks are shown to refuse calls before anything
 * is sent, and reader replies are shown to map to specific error codes, with RSA-OAEP results read
 * from a framed payload inside the reply.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.E2EEParameter;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.RKIErrorCodes;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Keys and security end to end: session keys, the E2EE configuration, the RSA-OAEP keys and
 * remote key injection, from RoamReaderUnifiedAPI's manager to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysAndSecurityEndToEndTest {

    /**
     * 32 hex characters (16 bytes), the key length the refusal test treats as needing a check
     * value in the positional form.
     */
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    private ReaderSession session;

    @Before
    public void connect() throws Exception {
        // A fresh session per test, so scripted replies and recorded commands don't carry over.
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
    }

    @After
    public void release() {
        session.release();
    }

    private ConfigurationManager configuration() {
        return session.manager.getConfigurationManager();
    }

    /**
     * The next response, which must be the given command's with the given response code.
     */
    private Map next(Command command, ResponseCode code) throws InterruptedException {
        Map response = session.responses.next();
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(code, response.get(Parameter.ResponseCode));
        return response;
    }

    private String lastCommand() {
        // The last raw command as hex, compared with the helper's text.
        return ByteUtils.byteArray2HexString(session.reader.commands().get(session.reader.commands().size() - 1));
    }

    private boolean sent(String prefix) {
        // Searches every command sent in the session, not only the last, so a refused call is
        // proven to have sent nothing with that prefix.
        for (byte[] command : session.reader.commands()) {
            if (ByteUtils.byteArray2HexString(command).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A framed RSA-OAEP reply (02 "90." function result 03 LRC), the reader's payload.
     */
    private static String rsaOaepReply(String function, int result) {
        // The body is ASCII "90." then the function code, the result as one hex byte and 03; the
        // LRC covers the body from "90." through 03 but not the leading 02. For function 37 with
        // result 0x30, the body is 39302E373003.
        String body = "39302E" + function + String.format("%02X", result) + "03";
        return "02" + body + HexUtils.calculateLrc(body);
    }

    @Test
    public void loadSessionKeyWithACheckValueSucceeds() throws Exception {
        session.answer("FF8701", "9000");
        // Answered by the FF8701 prefix; the full command sent must match the helper's output byte
        // for byte.
        configuration().loadSessionKey(1, "0A", "01", KEY, "A1B2C3", "0102030405060708", session.responses);

        next(Command.LoadSessionKey, ResponseCode.Success);
        assertEquals(LandiCommandHelper.getLoadSessionKeyCommand(1, "0A", "01", KEY, "A1B2C3", "0102030405060708"), lastCommand());
    }

    @Test
    public void loadSessionKeyRefusesWhatItCannotSend() throws Exception {
        session.answer("FF8701", "9000");
        // A long key needs its check value; the length is 0 or 1; locators are required.
        configuration().loadSessionKey(1, "0A", "01", KEY, "", "", session.responses);
        configuration().loadSessionKey(2, "0A", "01", KEY, "A1B2C3", "", session.responses);
        configuration().loadSessionKey(0, KeyUsage.Unknown, "0A", "", KEY, "", session.responses);
        // The three refusals come back in call order, each with InvalidParameters.
        for (int i = 0; i < 3; i++) {
            Map response = next(Command.LoadSessionKey, ResponseCode.Error);
            assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
        }
        // None of the three reached the reader, so each was refused before sending.
        assertFalse(sent("FF8701"));

        // The key usage form needs no check value.
        configuration().loadSessionKey(0, KeyUsage.Unknown, "0A", "01", KEY, "", session.responses);
        next(Command.LoadSessionKey, ResponseCode.Success);
        assertEquals(LandiCommandHelper.getLoadSessionKeyCommand(0, KeyUsage.Unknown, "0A", "01", KEY, ""), lastCommand());
    }

    @Test
    public void theE2EEConfigurationSetIsTheOneReadBack() throws Exception {
        // The BIN 457173 and each enum choice go into the set command as text, which the reader
        // later echoes back.
        String set = LandiCommandHelper.getSetE2EECustomConfigCommand(E2EEMode.Enabled, 457173, true,
                EndPanEncryptionType.KeepLast4Clear, EncryptionType.Track2, PaddingType.RandomPadding,
                MSRFormat.Split, EMVFormat.Combined);
        session.answer(set, "9000");
        configuration().setE2EECustomConfig(E2EEMode.Enabled, 457173, true, EndPanEncryptionType.KeepLast4Clear,
                EncryptionType.Track2, PaddingType.RandomPadding, MSRFormat.Split, EMVFormat.Combined, session.responses);
        Map response = next(Command.SetE2EECustomConfig, ResponseCode.Success);
        assertEquals(set, lastCommand());

        // The reader answers with the text it was given (after FF000B, the two-byte length).
        String text = set.substring(10, set.length() - 2);
        session.answer(LandiCommandHelper.getE2EECustomConfigCommand(), text + "9000");
        configuration().getE2EEConfig(session.responses);
        response = next(Command.GetE2EEConfig, ResponseCode.Success);
        // The configuration comes back as a nested map keyed by E2EEParameter, each value parsed
        // back to the type passed to the setter.
        Map config = (Map) response.get(Parameter.E2EEConfig);
        assertEquals(E2EEMode.Enabled, config.get(E2EEParameter.E2EEMode));
        assertEquals(457173, config.get(E2EEParameter.BinNumber));
        assertEquals(true, config.get(E2EEParameter.ExtendedEncryptionFlag));
        assertEquals(EndPanEncryptionType.KeepLast4Clear, config.get(E2EEParameter.EndPanEncryption));
        assertEquals(EncryptionType.Track2, config.get(E2EEParameter.ClearDataToEncrypt));
        assertEquals(PaddingType.RandomPadding, config.get(E2EEParameter.Padding));
        assertEquals(MSRFormat.Split, config.get(E2EEParameter.MSRFormat));
        assertEquals(EMVFormat.Combined, config.get(E2EEParameter.EMVFormat));
    }

    @Test
    public void anE2EEConfigurationWithAnUnknownValueIsRefused() throws Exception {
        // Eight semicolon-separated fields, one with a value that has no matching constant, so the
        // whole read fails.
        session.answer(LandiCommandHelper.getE2EECustomConfigCommand(),
                HexUtils.convertASCII2HexaDecimal("1;457173;1;3;1;1;1;0") + "9000");
        configuration().getE2EEConfig(session.responses);

        Map response = next(Command.GetE2EEConfig, ResponseCode.Error);
        assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
    }

    @Test
    public void rsaOaepKeysAreSelectedDeletedAndUpdated() throws Exception {
        // Replies are keyed by the prefix for each function: FF840B select (function 37), FF840A
        // delete (36), FF8409 update (35).
        session.answer("FF840B", rsaOaepReply("37", 0x30) + "9000");
        session.answer("FF840A", rsaOaepReply("36", 0x02) + "9000");
        session.answer("FF8409", rsaOaepReply("35", 0x02) + "9000");

        configuration().selectRsaOaepPublicKey("KEY01", session.responses);
        Map response = next(Command.SelectRsaOaepPublicKey, ResponseCode.Success);
        assertEquals(LandiCommandHelper.getSelectRsaOaepPublicKeyCommand("KEY01"), lastCommand());
        // On success the whole framed payload, without the 9000 status, is returned as the raw
        // response.
        assertEquals(rsaOaepReply("37", 0x30), response.get(Parameter.RawResponse));

        // The result byte of the reply names the fault, which differs by function.
        configuration().deleteRsaOaepPublicKey("KEY02", session.responses);
        response = next(Command.DeleteRsaOaepPublicKey, ResponseCode.Error);
        // Result 0x02 from the delete function means the key was not found.
        assertEquals(ErrorCode.RsaOaepKeyNotFound, response.get(Parameter.ErrorCode));
        assertEquals(LandiCommandHelper.getDeleteRsaOaepPublicKeyCommand("KEY02"), lastCommand());

        configuration().updateRsaOaepPublicKeyDynamically("KEY03", "010001", "C0FFEE", session.responses);
        response = next(Command.UpdateRsaOaepPublicKeyDynamically, ResponseCode.Error);
        // The same result 0x02 from the update function means a key of that name already exists.
        assertEquals(ErrorCode.RsaOaepKeyWithSameNameExists, response.get(Parameter.ErrorCode));
        assertEquals(LandiCommandHelper.getUpdateRsaOaepPublicKeyDynamicallyCommand("KEY03", "010001", "C0FFEE"), lastCommand());
    }

    @Test
    public void aReaderErrorOnAnRsaOaepKeyIsReportedAsThatError() throws Exception {
        // A bare status with no framed payload; 6F00 maps to the reader's general error rather
        // than to an RSA-OAEP result.
        session.answer("FF840B", "6F00");
        configuration().selectRsaOaepPublicKey("KEY01", session.responses);

        Map response = next(Command.SelectRsaOaepPublicKey, ResponseCode.Error);
        assertEquals(ErrorCode.ReaderGeneralError, response.get(Parameter.ErrorCode));
    }

    @Test
    public void rkiModeIsEnabledAndItsErrorCodeRead() throws Exception {
        session.answer(LandiCommandHelper.getEnableRkiModeCommand(), "9000");
        // Two data bytes, 0000, then the status.
        session.answer(LandiCommandHelper.getGetRKIErrorCodeCommand(), "00009000");

        configuration().enableRkiMode(session.responses);
        Map response = next(Command.EnableRkiMode, ResponseCode.Success);
        assertEquals(LandiCommandHelper.getEnableRkiModeCommand(), lastCommand());

        configuration().getRKIErrorCode(session.responses);
        response = next(Command.GetRKIErrorCode, ResponseCode.Success);
        // The RKI code is returned under the ErrorCode parameter even on success, with 0000 read
        // as NoError.
        assertEquals(RKIErrorCodes.NoError, response.get(Parameter.ErrorCode));
    }

    @Test
    public void anRkiErrorCodeTooShortToReadIsAnError() throws Exception {
        // One data byte where the code needs two, so the read fails.
        session.answer(LandiCommandHelper.getGetRKIErrorCodeCommand(), "019000");
        configuration().getRKIErrorCode(session.responses);

        next(Command.GetRKIErrorCode, ResponseCode.Error);
    }

    @Test
    public void triggerRkiIsNotOfferedByTheReaderAndAsksItNothing() throws Exception {
        int before = session.reader.commands().size();
        // Reported as not supported without any command reaching the reader, as the unchanged
        // command count shows.
        configuration().triggerRki("group", session.responses);

        Map response = next(Command.TriggerRki, ResponseCode.Error);
        assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, response.get(Parameter.ErrorCode));
        assertEquals(before, session.reader.commands().size());
    }
}
