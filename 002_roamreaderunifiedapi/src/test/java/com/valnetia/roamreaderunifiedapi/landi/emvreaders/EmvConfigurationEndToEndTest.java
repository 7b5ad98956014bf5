/*
 * Checks EMV configuration calls end to end on an RP450c over Bluetooth, using the session,
 * configuration, nextSuccess and sent helpers of the class it extends. Each test registers replies
 * by frame prefix, makes one or more calls and reads the handler's responses in call order. It
 * then compares the exact list of frames the reader received. Refused calls leave no frame, so the
 * sent list shows only the calls that passed validation.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * EMV configuration, end to end: RoamReaderUnifiedAPI's manager, LandiCommunicationManager, the
 * Bluetooth link and the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvConfigurationEndToEndTest extends Rp450cOverBluetoothEndToEnd {

    /**
     * Builds count AIDs that differ only in the suffix "10" plus two hex digits, 1000 to 100B for
     * 12, so each one stays distinct in a set.
     */
    private static List<ApplicationIdentifier> aids(int count) {
        List<ApplicationIdentifier> aids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            aids.add(new ApplicationIdentifier("A000000003", String.format("10%02X", i), "008C", "008C", "00", "01"));
        }
        return aids;
    }

    /**
     * Expected frame for one batch, built by the helper the manager is expected to use.
     */
    private static String submitCommand(List<ApplicationIdentifier> batch) {
        return LandiCommandHelper.getSubmitAIDListCommand(Command.SubmitAIDsList, batch);
    }

    /**
     * Reads the next response and expects a refusal of command with InvalidParameters.
     */
    private void assertRefused(Command command) throws InterruptedException {
        Map response = session.responses.next();
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidParameters, response.get(Parameter.ErrorCode));
    }

    @Test
    public void aidListGoesOutInBatchesOfFiveWithOneResponse() throws Exception {
        List<ApplicationIdentifier> aids = aids(12);
        // A LinkedHashSet keeps insertion order, so batches can be compared with ordered sublists.
        Set<ApplicationIdentifier> set = new LinkedHashSet<>(aids);
        // The prefix "FF810000" answers every batch frame.
        session.answer("FF810000", "9000");

        configuration.submitAIDList(set, session.responses);

        nextSuccess(Command.SubmitAIDsList);
        // 12 AIDs split 5, 5 and 2 into three frames, yet the handler gets a single success.
        assertEquals(Arrays.asList(submitCommand(aids.subList(0, 5)), submitCommand(aids.subList(5, 10)),
                submitCommand(aids.subList(10, 12))), sent());
        // Submitting must not empty or change the caller's set.
        assertEquals(12, set.size());
    }

    @Test
    public void aidBatchThatFailsEndsTheList() throws Exception {
        List<ApplicationIdentifier> aids = aids(12);
        // Replies are used in turn: the first batch gets 9000, the second 6A80.
        session.answerInTurn("FF810000", "9000", "6A80");

        configuration.submitAIDList(new LinkedHashSet<>(aids), session.responses);

        Map response = session.responses.next();
        assertEquals(Command.SubmitAIDsList, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        // After the second batch fails the third batch of 2 is never sent, and one error is
        // reported.
        assertEquals(Arrays.asList(submitCommand(aids.subList(0, 5)), submitCommand(aids.subList(5, 10))), sent());
    }

    @Test
    public void publicKeyIsSubmittedRevokedAndAllAreCleared() throws Exception {
        StringBuilder modulus = new StringBuilder();
        // 128 bytes 00 to 7F, giving a 256-digit hex modulus.
        for (int i = 0; i < 128; i++) {
            modulus.append(String.format("%02X", i));
        }
        PublicKey key = new PublicKey("A000000003", "92", modulus.toString(), "03");
        // One prefix per operation: submit, revoke and clear each have their own reply.
        session.answer("FF8102", "9000");
        session.answer("FF8103", "9000");
        session.answer("FF8104", "9000");

        configuration.submitPublicKey(key, session.responses);
        nextSuccess(Command.SubmitPublicKey);
        configuration.revokePublicKey(key, session.responses);
        nextSuccess(Command.RevokePublicKey);
        configuration.clearPublicKeys(session.responses);
        nextSuccess(Command.ClearPublicKeys);

        // All three frames are sent, in call order.
        assertEquals(Arrays.asList(LandiCommandHelper.getSubmitPublicKeyListCommand(key),
                LandiCommandHelper.getRevokePublicKeyCommand(key), LandiCommandHelper.getClearPubliKeysCommand()), sent());
    }

    @Test
    public void eachDolSetterSendsItsListToTheReader() throws Exception {
        session.answer("FF8107", "9000");
        List<Parameter> dol = Arrays.asList(Parameter.PAN, Parameter.CardExpDate, Parameter.ApplicationLabel);

        // The amount list holds five parameters, yet its frame below carries the same three
        // entries as the others.
        configuration.setAmountDOL(new ArrayList<>(Arrays.asList(Parameter.PAN, Parameter.KSN, Parameter.CardExpDate,
                Parameter.EncryptedTrack, Parameter.ApplicationLabel)), session.responses);
        nextSuccess(Command.ConfigureAmountDOLData);
        configuration.setOnlineDOL(dol, session.responses);
        nextSuccess(Command.ConfigureOnlineDOLData);
        configuration.setResponseDOL(dol, session.responses);
        nextSuccess(Command.ConfigureResponseDOLData);
        configuration.setMagStripeDOL(dol, session.responses);
        nextSuccess(Command.ConfigureMagStripeDOL);
        configuration.setContactlessOnlineDOL(dol, session.responses);
        nextSuccess(Command.ConfigureContactlessOnlineDOLData);
        configuration.setContactlessResponseDOL(dol, session.responses);
        nextSuccess(Command.ConfigureContactlessResponseDOLData);

        // PAN up to 10 bytes, expiry date 3, label 16; the amount DOL leaves out KSN and the track.
        String entries = "0007" + "5A0A" + "5F2403" + "5010" + "00";
        // Sub-command bytes follow the call order 00, 01, 02, 05, 04, 03, not ascending order: mag
        // stripe is 05, contactless online 04, contactless response 03.
        assertEquals(Arrays.asList("FF810700" + entries, "FF810701" + entries, "FF810702" + entries,
                "FF810705" + entries, "FF810704" + entries, "FF810703" + entries), sent());
    }

    @Test
    public void contactlessOptionsCarryTheirBitsAndTheTimerUpTo65535() throws Exception {
        session.answer("FF8124", "9000");

        // Timer 500 goes out as 01F4 after the two option bytes, so the length field is 0004.
        configuration.configureContactlessTransactionOptions(true, true, false, false, true, false, false, true,
                false, 500, session.responses);
        nextSuccess(Command.ConfigureContactlessTransaction);
        // 0x10000 is 65536, one above what two bytes hold, so the call is refused and sends
        // nothing.
        configuration.configureContactlessTransactionOptions(true, true, false, false, true, false, false, true,
                false, 0x10000, session.responses);
        assertRefused(Command.ConfigureContactlessTransaction);
        // Without a timer, only the two bytes go out.
        configuration.configureContactlessTransactionOptions(false, false, true, true, false, true, true, false,
                true, session.responses);
        nextSuccess(Command.ConfigureContactlessTransaction);

        // The shorter call's frame has length 0002, only the two option bytes.
        assertEquals(Arrays.asList("FF8124000004" + "44" + "84" + "01F4" + "00", "FF8124000002" + "03" + "19" + "00"), sent());
    }

    @Test
    public void userInterfaceOptionsTakeATimeoutOf3To65Seconds() throws Exception {
        session.answer("FF810600", "9000");

        // 30 s is sent as 7530, 30000, so the timeout appears to travel in milliseconds; length
        // 0007 counts 2 + 3 + 1 + 1 bytes.
        configuration.setUserInterfaceOptions(30, LanguageCode.ENGLISH, (byte) 2, (byte) 1, session.responses);
        nextSuccess(Command.ConfigureUserInterfaceOptions);
        // 66 and 2 fall just outside 3 to 65, so both are refused and only the first frame appears
        // in sent.
        configuration.setUserInterfaceOptions(66, LanguageCode.ENGLISH, (byte) 2, (byte) 1, session.responses);
        assertRefused(Command.ConfigureUserInterfaceOptions);
        configuration.setUserInterfaceOptions(2, LanguageCode.ENGLISH, (byte) 2, (byte) 1, session.responses);
        assertRefused(Command.ConfigureUserInterfaceOptions);

        assertEquals(Arrays.asList("FF810600" + "0007" + "7530" + "656E67" + "02" + "01" + "00"), sent());
    }

    @Test
    public void beepsAreConfiguredByTheirFlags() throws Exception {
        session.answer("FF880700", "9000");

        configuration.configureBeep(true, false, true, session.responses);

        nextSuccess(Command.ConfigureBeep);
        // Here sent takes a frame and the check wants exactly one matching frame.
        assertEquals(1, sent("FF880700010A00"));
    }

    @Test
    public void energySaverTimeGoesOutInOneOrTwoBytesUpTo1800() throws Exception {
        session.answer("FF880400", "9000");

        // 60 fits one byte: length 01, value 3C.
        configuration.setEnergySaverModeTime(60, session.responses);
        nextSuccess(Command.EnergySaverModeTime);
        // 1800 needs two bytes: length 02, value 0708.
        configuration.setEnergySaverModeTime(1800, session.responses);
        nextSuccess(Command.EnergySaverModeTime);
        // 1801 is one above the limit and is refused without a frame.
        configuration.setEnergySaverModeTime(1801, session.responses);
        assertRefused(Command.EnergySaverModeTime);

        assertEquals(Arrays.asList("FF880400013C00", "FF880400020708" + "00"), sent());
    }
}
