package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.VasData;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * Card handling, MAC, predefined screens and VAS, from RoamReaderUnifiedAPI to the reader stand-in
 * over Bluetooth: what the reader gets and what the handler is given.
 */
@RunWith(RobolectricTestRunner.class)
public class LandiReaderCardHandlingEndToEndTest {

    /**
     * Opened anew in connect and released in release, so registered answers and the history of
     * sent frames never carry over from one test to the next.
     */
    private ReaderSession session;
    /**
     * Both managers belong to this test's session, and every call through them writes to that
     * session's reader and reports to session.responses.
     */
    private TransactionManager transactions;
    private ConfigurationManager configuration;

    @Before
    public void connect() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        transactions = session.manager.getTransactionManager();
        configuration = session.manager.getConfigurationManager();
    }

    @After
    public void release() {
        session.release();
    }

    /**
     * Hex of the text's bytes in the platform default charset, used to write ASCII fields of
     * expected frames and replies; for example ascii("en") gives 656E.
     */
    private static String ascii(String text) {
        return ByteUtils.byteArray2HexString(text.getBytes());
    }

    @Test
    public void insertionStatusTellsAnInsertedChip() throws Exception {
        // The ICC query frame is FF01000000, and the reply byte 11 before the success word 9000 is
        // the one that must map to ICCFullyInserted.
        session.answer(LandiCommandHelper.getCardInsertionStatusCommand(SmartCardType.ICC), "119000");

        transactions.getCardInsertionStatus(SmartCardType.ICC, session.responses);

        assertEquals(CardInsertionStatus.ICCFullyInserted, session.nextSuccess(Command.CardInsertionStatus).get(Parameter.CardInsertionStatus));
        assertEquals("FF01000000", session.lastSent());
    }

    @Test
    public void presenceInTheRfFieldTellsACardThere() throws Exception {
        // FF before 9000 must come out as present; the RF field query differs from the insertion
        // query only in its fourth byte, 02 instead of 00.
        session.answer(LandiCommandHelper.getCardPresenceInRFFieldStatusCommand(), "FF9000");

        transactions.getCardPresenceInRFFieldStatus(session.responses);

        assertEquals(Boolean.TRUE, session.nextSuccess(Command.CardPresenceInRFFieldStatus).get(Parameter.IsCardPresentInRFField));
        assertEquals("FF01000200", session.lastSent());
    }

    @Test
    public void waitsForInsertionAndRemovalGiveTheReaderTheTimeInMilliseconds() throws Exception {
        // These answers are keyed by the leading bytes FF0101 and FF0102 only, so they match
        // whatever timeout the library encodes after them.
        session.answer("FF0101", "9000");
        session.answer("FF0102", "9000");

        transactions.waitForInsertion(30, PaymentInterface.ICC, session.responses);
        session.nextSuccess(Command.WaitForInsertion);
        // 30 seconds become 30000 ms, 0x7530, as two bytes after the length byte 02, followed by
        // 00.
        assertEquals("FF01010002753000", session.lastSent());

        transactions.waitForCardRemoval(5, session.responses);
        session.nextSuccess(Command.WaitForCardRemoval);
        // 5 seconds become 5000 ms, 0x1388, in the same two-byte slot.
        assertEquals("FF01020002138800", session.lastSent());
    }

    @Test
    public void waitsLongerThanTheReaderCanCountAreRefusedUnsent() throws Exception {
        // 66 seconds are 66000 ms, more than the 65535 that the two-byte field can hold, so both
        // waits must fail with InvalidParameters before anything is written; the unchanged sent
        // count proves it.
        int before = session.sent().size();

        transactions.waitForInsertion(66, PaymentInterface.ICC, session.responses);
        session.nextError(Command.WaitForInsertion, ErrorCode.InvalidParameters);
        transactions.waitForCardRemoval(66, PaymentInterface.RF, session.responses);
        session.nextError(Command.WaitForCardRemoval, ErrorCode.InvalidParameters);

        assertEquals(before, session.sent().size());
    }

    @Test
    public void cardIsPoweredUpReadAndPoweredDown() throws Exception {
        session.answer(LandiCommandHelper.getPowerCardCommand(true, PaymentInterface.RF), "3B00" + "9000");
        // The exchange reply is a status byte, five more bytes, the length 06, six bytes of the
        // card's answer including its own 9000, and then the reader's 9000; only the six counted
        // bytes reach APDUAnswer.
        session.answer(LandiCommandHelper.getAPDUExchangeCommand(APDUResponseType.Clear, PaymentInterface.RF, 4),
                "00" + "0000000000" + "06" + "010203049000" + "9000");
        session.answer(LandiCommandHelper.getPowerCardCommand(false, PaymentInterface.RF), "9000");

        transactions.powerUpCard(PaymentInterface.RF, session.responses);
        session.nextSuccess(Command.PowerUpCard);
        transactions.exchangeAPDU(APDUResponseType.Clear, PaymentInterface.RF, 4, session.responses);
        assertEquals("010203049000", session.nextSuccess(Command.APDUExchange).get(Parameter.APDUAnswer));
        transactions.powerDownCard(PaymentInterface.RF, session.responses);
        session.nextSuccess(Command.PowerDownCard);

        List<String> sent = session.sent();
        // Byte 02 marks RF in all three frames, and the 4 passed to exchangeAPDU appears as the
        // byte after 30 in the exchange frame.
        assertEquals(List.of("FF02010200", "FFFE000202300400", "FF02000200"), sent.subList(sent.size() - 3, sent.size()));
    }

    @Test
    public void mifareUltralightIsReadPageByPageUpToItsText() throws Exception {
        // Pages 0-3: UID 04A1B2 (check byte) D4E5F607, lock and capability bytes.
        String pages0 = "04A1B2C3D4E5F607" + "08000000" + "E1101200";
        // Pages 4-7: NDEF text record "Hi" in language "en", then the terminator FE.
        String pages4 = "030AD10105" + "5402" + ascii("en") + ascii("Hi") + "FE" + "00000000";
        // The read first waits 30000 ms for a MifareRF card, which is byte 05 in every frame, and
        // then powers it up.
        session.answer(LandiCommandHelper.getWaitForInsertionCommand(30000, PaymentInterface.MifareRF), "9000");
        session.answer(LandiCommandHelper.getPowerCardCommand(true, PaymentInterface.MifareRF), "9000");
        // Each page read answers 0x12 = 18 counted bytes: four 4-byte pages and the card's 9000,
        // which is dropped when the pages are joined into APDUAnswer.
        session.answer(LandiCommandHelper.getAPDUExchangeCommand(APDUResponseType.Clear, PaymentInterface.MifareRF, 0),
                "00" + "0000000000" + "12" + pages0 + "9000" + "9000");
        session.answer(LandiCommandHelper.getAPDUExchangeCommand(APDUResponseType.Clear, PaymentInterface.MifareRF, 4),
                "00" + "0000000000" + "12" + pages4 + "9000" + "9000");
        session.answer(LandiCommandHelper.getPowerCardCommand(false, PaymentInterface.MifareRF), "9000");

        transactions.readMifareUltraLight(session.responses);

        Map response = session.nextSuccess(Command.ReadMifareUltralight);
        // The UID keeps bytes 0-2 and 4-7 of page data and leaves out byte 3, C3.
        assertEquals("04A1B2D4E5F607", response.get(Parameter.MifareUltralightUUID));
        assertEquals("en", response.get(Parameter.MifareUltralightLanguageCode));
        assertEquals("Hi", response.get(Parameter.MifareUltralightText));
        // Only pages 0 and 4 are read: the FE terminator already lies in the second 16-byte block,
        // so the expected frames show no read of page 8 before power down.
        assertEquals(pages0 + pages4, response.get(Parameter.APDUAnswer));
        List<String> sent = session.sent();
        assertEquals(List.of("FF01010502753000", "FF02010500", "FFFE000502300000", "FFFE000502300400", "FF02000500"),
                sent.subList(sent.size() - 5, sent.size()));
    }

    @Test
    public void mifareUltralightReadStopsAtAReaderError() throws Exception {
        session.answer(LandiCommandHelper.getWaitForInsertionCommand(30000, PaymentInterface.MifareRF), "9000");
        // 6F00 in place of 9000 on power up must fail the whole read with ReaderGeneralError.
        session.answer(LandiCommandHelper.getPowerCardCommand(true, PaymentInterface.MifareRF), "6F00");

        transactions.readMifareUltraLight(session.responses);

        session.nextError(Command.ReadMifareUltralight, ErrorCode.ReaderGeneralError);
        // The power-up is the last frame sent, so after the failure neither a page read nor a
        // power down goes out.
        assertEquals(LandiCommandHelper.getPowerCardCommand(true, PaymentInterface.MifareRF), session.lastSent());
    }

    @Test
    public void macIsComputedAndVerifiedByTheReader() throws Exception {
        String mac = "1122334455667788";
        // Replies are keyed by the FF8702 and FF8703 prefixes; the verify reply byte 00 is the one
        // expected to give VerifyMacResult TRUE.
        session.answer("FF8702", mac + "9000");
        session.answer("FF8703", "00" + "9000");

        // The compute frame carries the two-byte length 000D = 13: five bytes beginning with the
        // key index 01, then the 5 data bytes padded to 8, and a trailing 00.
        transactions.computeMacWithMasterSessionEncryption(MacAlgorithm.Algorithm1, "01", "0102030405", session.responses);
        assertEquals(mac, session.nextSuccess(Command.ComputeMacMasterSession).get(Parameter.ComputedMac));
        // The data block is padded with zeros to whole 8-byte blocks.
        assertEquals("FF870200000D" + "0100000000" + "0102030405000000" + "00", session.lastSent());

        // Verify puts the 8-byte MAC between those two parts, so the length grows to 0x0015 = 21 =
        // 5 + 8 + 8.
        transactions.verifyMacWithMasterSessionEncryption(MacAlgorithm.Algorithm1, "01", mac, "0102030405", session.responses);
        assertEquals(Boolean.TRUE, session.nextSuccess(Command.VerifyMacMasterSession).get(Parameter.VerifyMacResult));
        assertEquals("FF8703000015" + "0100000000" + mac + "0102030405000000" + "00", session.lastSent());
    }

    @Test
    public void macErrorsOfCallerAndReader() throws Exception {
        int before = session.sent().size();
        // A null key index, or in the verify call a null MAC, is refused with InvalidParameters
        // and no frame is written.
        transactions.computeMacWithMasterSessionEncryption(MacAlgorithm.Algorithm1, null, "0102", session.responses);
        session.nextError(Command.ComputeMacMasterSession, ErrorCode.InvalidParameters);
        transactions.verifyMacWithMasterSessionEncryption(MacAlgorithm.Algorithm3, "01", null, "0102", session.responses);
        session.nextError(Command.VerifyMacMasterSession, ErrorCode.InvalidParameters);
        assertEquals(before, session.sent().size());

        // A MAC shorter than four bytes is no MAC.
        session.answer("FF8702", "1122" + "9000");
        // The two bytes 1122 before 9000 must fail as InvalidCommandResponse.
        transactions.computeMacWithMasterSessionEncryption(MacAlgorithm.Algorithm3, "01", "0102", session.responses);
        session.nextError(Command.ComputeMacMasterSession, ErrorCode.InvalidCommandResponse);
        // A verification the reader rejects is a result, not an error.
        session.answer("FF8703", "01" + "9000");
        // Reply byte 01 instead of 00 turns VerifyMacResult to FALSE while the response stays a
        // success.
        transactions.verifyMacWithMasterSessionEncryption(MacAlgorithm.Algorithm3, "01", "1122334455667788", "0102", session.responses);
        assertEquals(Boolean.FALSE, session.nextSuccess(Command.VerifyMacMasterSession).get(Parameter.VerifyMacResult));
    }

    @Test
    public void predefinedScreenIsShownInTheGivenLanguage() throws Exception {
        session.answer("FF050002", "9000");

        transactions.displayPredefinedScreen(ScreenIndex.Approved, LanguageCode.ENGLISH, session.responses);

        session.nextSuccess(Command.DisplayPredefinedScreens);
        // LanguageCode.ENGLISH goes out as the three ASCII letters eng after the byte 03.
        assertEquals("FF05000203" + "03" + ascii("eng") + "00", session.lastSent());
    }

    @Test
    public void vasStartTellsWhetherToProceedWithPayment() throws Exception {
        // The two reply bytes 01 and 00 before 9000 must give proceed TRUE and response code
        // Success.
        session.answer("FF9206", "0100" + "9000");

        transactions.startVas(5000, true, false, true, session.responses);

        Map response = session.nextSuccess(Command.StartVas);
        assertEquals(Boolean.TRUE, response.get(Parameter.VasShouldProceedWithPayment));
        assertEquals(VasResponseCode.Success, response.get(Parameter.VasResponseCodeInfo));
        // Length 3 holds the timeout 5000 as 1388 and one byte 05 built from the three flags true,
        // false and true.
        assertEquals("FF9206000003" + "1388" + "05" + "00", session.lastSent());
    }

    @Test
    public void vasConfigurationIsReadAndWritten() throws Exception {
        // Text and data fields in these replies carry a length byte: 03 then "2.1", 04 then
        // "Pass", 02 then ABCD, and 03 then 010203. The merchant record starts with 0000, where
        // 0002 would make it an error (see vasRefusalsBecomeErrors).
        session.answer(LandiCommandHelper.getVASVersionCommand(), "03" + ascii("2.1") + "9000");
        session.answer(LandiCommandHelper.getVASMerchantsCountCommand(), "02" + "9000");
        session.answer(LandiCommandHelper.getVasDataForMerchantCommand(1),
                "0000" + "04" + ascii("Pass") + "02" + "ABCD" + "03" + "010203" + "9000");
        // Each write answers one result byte, and 00 lets the write succeed.
        session.answer("FF9203", "00" + "9000");
        session.answer("FF9201", "00" + "9000");
        session.answer("FF920A", "00" + "9000");

        configuration.getVasVersion(session.responses);
        assertEquals("2.1", session.nextSuccess(Command.GetVasVersion).get(Parameter.VasVersion));
        configuration.getVasMerchantCount(session.responses);
        assertEquals(2, session.nextSuccess(Command.GetVasMerchantCount).get(Parameter.VasMerchantCount));
        configuration.getVasDataForMerchant(1, session.responses);
        VasData vasData = (VasData) session.nextSuccess(Command.GetVasDataForMerchant).get(Parameter.VasData);
        assertEquals("Pass", vasData.getPassName());
        // The pass name is decoded to text, while the type identifier and the data stay as hex.
        assertEquals("ABCD", vasData.getPassTypeIdentifier());
        assertEquals("010203", vasData.getData());

        configuration.enableVasModeForMerchant(VasMode.DualMode, "M1", session.responses);
        session.nextSuccess(Command.EnableVasModeForMerchant);
        // DualMode goes out as 01, then the merchant id with its length 02; the two-byte length
        // 0004 counts 1 + 1 + 2.
        assertEquals("FF9203000004" + "01" + "02" + ascii("M1") + "00", session.lastSent());
        configuration.enableVasMode(VasMode.Single, session.responses);
        session.nextSuccess(Command.EnableVasMode);
        // Without a merchant the length is 0001, and Single is the byte 04.
        assertEquals("FF920100000104" + "00", session.lastSent());
        configuration.enableVasPlseState(true, session.responses);
        session.nextSuccess(Command.EnableVasPlseState);
        assertEquals("FF920A00000101" + "00", session.lastSent());
    }

    @Test
    public void vasRefusalsBecomeErrors() throws Exception {
        // Each reply code maps to its own ErrorCode: 03 to VasBadLength, 02 to VasBadValue and 14
        // to VasParameterNotSet, while the merchant data reply uses the two bytes 0002 for
        // VasBadValue.
        session.answer("FF9204", "03" + "9000");
        session.answer("FF9201", "02" + "9000");
        session.answer(LandiCommandHelper.getClearVASMerchantsCommand(), "14" + "9000");
        session.answer(LandiCommandHelper.getVasDataForMerchantCommand(7), "0002" + "9000");

        configuration.addVasMerchant(VasMode.VASOnly, "M1", "a.b", "", session.responses);
        session.nextError(Command.AddVasMerchant, ErrorCode.VasBadLength);
        // The empty fourth argument still goes out as a zero length byte, so the length is 9 = 1 +
        // 3 + 4 + 1.
        assertEquals("FF9204000009" + "00" + "02" + ascii("M1") + "03" + ascii("a.b") + "00" + "00", session.lastSent());
        configuration.enableVasMode(VasMode.PayOnly, session.responses);
        session.nextError(Command.EnableVasMode, ErrorCode.VasBadValue);
        configuration.clearVasMerchants(session.responses);
        session.nextError(Command.ClearVasMerchants, ErrorCode.VasParameterNotSet);
        configuration.getVasDataForMerchant(7, session.responses);
        session.nextError(Command.GetVasDataForMerchant, ErrorCode.VasBadValue);
    }
}
