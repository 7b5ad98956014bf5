/*
 * Walks EMV contact and magnetic stripe flows through TransactionManager on an RP450c over
 * Bluetooth, with canned replies standing in for the reader. Command maps are built with
 * command(), and the frame that a reply is registered for comes from LandiCommandHelper. Each test
 * therefore checks that the library sends the helper's frame and turns the reply into the right
 * ResponseType and parameters. Flows that need a KSN rely on a second exchange, the encrypted data
 * status request, whose reply KSN_STATUS is registered alongside, and count() shows whether that
 * request is repeated. Tests that register no reply show cancellation ending a pending wait.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * EMV and magnetic stripe transactions through getTransactionManager(), from RoamReaderUnifiedAPI
 * to the reader stand-in over Bluetooth: what the reader gets and what the handler is given.
 */
@RunWith(RobolectricTestRunner.class)
public class LandiReaderTransactionEndToEndTest {

    /**
     * A 16-digit PAN that fills exactly the 8 bytes announced by the 08 after tag 5A in the
     * replies.
     */
    private static final String PAN = "4761739001010010";
    /**
     * 20 ASCII characters, sent in KSN_STATUS as 20 bytes and padded with 21 zero bytes to the 41
     * the status reply holds.
     */
    private static final String KSN = "FFFF9876543210E00001";
    // EncryptedDataStatus reply: status 1 (KSN only), one byte, the KSN in 41 bytes.
    private static final String KSN_STATUS = "0100" + ByteUtils.byteArray2HexString(KSN.getBytes()) + "00".repeat(21) + "9000";
    /**
     * The status request frame, used both to register KSN_STATUS and to count how often the
     * request was sent.
     */
    private static final String ENCRYPTED_DATA_STATUS = LandiCommandHelper.getEncryptedDataStatusCommand();

    /**
     * Opened anew for every test and released after it, so registered replies and sent frames
     * never leak between tests.
     */
    private ReaderSession session;
    private TransactionManager transactions;

    @Before
    public void connect() throws Exception {
        session = ReaderSession.overBluetooth(DeviceType.RP450c);
        transactions = session.manager.getTransactionManager();
    }

    @After
    public void release() {
        session.release();
    }

    /**
     * A fresh map holding only Parameter.Command; tests add their inputs to it before building the
     * expected frame and sending it.
     */
    private static Map<Parameter, Object> command(Command command) {
        Map<Parameter, Object> input = new EnumMap<>(Parameter.class);
        input.put(Parameter.Command, command);
        return input;
    }

    /**
     * Builds the RP450c frame from a copy of the map, so the map the test later passes to
     * sendCommand is not the one handed to the helper.
     */
    private static String transactionCommand(Map<Parameter, Object> input) {
        return LandiCommandHelper.getTransactionCommand(DeviceType.RP450c, new EnumMap<>(input));
    }

    /**
     * The next response, which must be a success of the given command and type.
     */
    private Map success(Command command, ResponseType type) throws InterruptedException {
        Map response = session.nextSuccess(command);
        assertEquals(type, response.get(Parameter.ResponseType));
        return response;
    }

    /**
     * The two most recent frames, for flows that send a second request after the command; with
     * fewer than two frames sent, subList would throw.
     */
    private List<String> lastTwoSent() {
        List<String> sent = session.sent();
        return sent.subList(sent.size() - 2, sent.size());
    }

    /**
     * Counts exact matches over the whole history, which shows that a request went out once across
     * two commands.
     */
    private long count(String command) {
        return session.sent().stream().filter(command::equals).count();
    }

    @Test
    public void startTransactionGivesTheAmountDol() throws Exception {
        Map<Parameter, Object> start = command(Command.EMVStartTransaction);
        start.put(Parameter.P2Field, "01");
        start.put(Parameter.AmountAuthorized, "000000001500");
        start.put(Parameter.TransactionCurrencyCode, "0978");
        start.put(Parameter.TransactionDate, "261215");
        start.put(Parameter.TransactionType, "00");
        // A 15-digit PAN, padded with F.
        session.answer(transactionCommand(start), "905A08" + "374245001751006F" + "9000");

        transactions.sendCommand(start, session.responses);

        assertEquals(ProgressMessage.PleaseInsertCard + "  Command EMVStartTransaction sent. Please Insert Card after beep.",
                session.responses.nextProgress());
        Map response = success(Command.EMVStartTransaction, ResponseType.CONTACT_AMOUNT_DOL);
        // The F pad of the 15-digit PAN is dropped from PAN, while EMVTLVData keeps the 5A TLV
        // without the leading 90 and the closing 9000.
        assertEquals("374245001751006", response.get(Parameter.PAN));
        assertEquals("5A08374245001751006F", response.get(Parameter.EMVTLVData));
        // P2Field 01 becomes the fourth byte, and 0016 = 22 is the data length: 9A date 5 bytes,
        // 9C type 3, 5F2A currency 5 and 9F02 amount 9. The tags come in that order, not in the
        // order they were put.
        assertEquals("FF8110010016" + "9A03261215" + "9C0100" + "5F2A020978" + "9F0206000000001500" + "00", session.lastSent());
    }

    @Test
    public void cardWithSeveralApplicationsIsAnsweredByFinalApplicationSelection() throws Exception {
        String aid = "A0000000031010";
        // One entry: 61 len, 9F06 AID, 50 label "VISA", 87 priority 01.
        String entry = "9F0607" + aid + "5004" + ByteUtils.byteArray2HexString("VISA".getBytes()) + "870101";
        // answerInTurn gives the first reply to the first start and the second reply to the later
        // start; the first reply lists the entry under tag 61 with the length 0x13 = 19, the size
        // of the entry.
        Map<Parameter, Object> start = command(Command.EMVStartTransaction);
        // Then the list without tags: count, and per entry the AID, its label and a version byte.
        session.answerInTurn(transactionCommand(start), "9161" + String.format("%02X", entry.length() / 2) + entry + "9000",
                "0101" + "07" + aid + "04" + ByteUtils.byteArray2HexString("VISA".getBytes()) + "8C" + "9000");
        transactions.sendCommand(start, session.responses);
        Map list = success(Command.EMVStartTransaction, ResponseType.LIST_OF_AIDS);
        // The offered application comes from the first entry, and its AID is what the selection
        // sends back.
        ApplicationIdentifier offered = (ApplicationIdentifier) ((List) list.get(Parameter.ListOfApplicationIdentifiers)).get(0);
        assertEquals(aid, offered.getAID());

        Map<Parameter, Object> selection = command(Command.EMVFinalApplicationSelection);
        selection.put(Parameter.ApplicationIdentifier, offered.getAID());
        session.answer(LandiCommandHelper.getFinalAppSelectionCommand(selection), "905A08" + PAN + "9000");
        transactions.sendCommand(selection, session.responses);

        assertEquals(PAN, success(Command.EMVFinalApplicationSelection, ResponseType.CONTACT_AMOUNT_DOL).get(Parameter.PAN));
        // The selection frame carries the 7-byte AID after the length 000007.
        assertEquals("FF8112000007" + aid + "00", session.lastSent());

        // The second reply uses the untagged layout, and the byte after the label, 8C, is read as
        // the priority index.
        transactions.sendCommand(start, session.responses);
        list = success(Command.EMVStartTransaction, ResponseType.LIST_OF_AIDS);
        assertEquals("8C", ((ApplicationIdentifier) ((List) list.get(Parameter.ListOfApplicationIdentifiers)).get(0)).getPriorityIndex());
    }

    @Test
    public void continueOnlineGetsTheKsnAndCompleteReusesIt() throws Exception {
        Map<Parameter, Object> continueOnline = command(Command.EMVContinueOnlineStartTransaction);
        session.answer(transactionCommand(continueOnline), "915A08" + PAN + "9000");
        session.answer(ENCRYPTED_DATA_STATUS, KSN_STATUS);

        transactions.sendCommand(continueOnline, session.responses);

        // The online DOL carries no KSN, so the reader is asked for its encrypted data status.
        Map online = success(Command.EMVContinueOnlineStartTransaction, ResponseType.CONTACT_ONLINE_DOL);
        assertEquals(PAN, online.get(Parameter.PAN));
        assertEquals(KSN, online.get(Parameter.KSN));
        // The continue goes out as FF811300000000, and the status request follows without a
        // separate call.
        assertEquals(List.of("FF811300000000", ENCRYPTED_DATA_STATUS), lastTwoSent());

        Map<Parameter, Object> complete = command(Command.EMVCompleteTransaction);
        complete.put(Parameter.ResultofOnlineProcess, "01");
        // The code "00" is passed as its ASCII hex, 3030.
        complete.put(Parameter.AuthorizationResponseCode, ByteUtils.byteArray2HexString("00".getBytes()));
        session.answer(transactionCommand(complete), "908A023030" + "9000");
        transactions.sendCommand(complete, session.responses);

        Map completed = success(Command.EMVCompleteTransaction, ResponseType.CONTACT_RESPONSE_DOL);
        // The reply's 8A value 3030 comes back decoded to "00".
        assertEquals("00", completed.get(Parameter.AuthorizationResponseCode));
        // The KSN of this transaction is known, so it is not asked for again.
        assertEquals(KSN, completed.get(Parameter.KSN));
        assertEquals(1, count(ENCRYPTED_DATA_STATUS));
        // Length 9 = 8A 02 3030 (4 bytes) plus DF8230 01 01 (5 bytes), where the last 01 is
        // ResultofOnlineProcess.
        assertEquals("FF8115000009" + "8A023030" + "DF823001" + "01" + "00", session.lastSent());

        // The transaction data goes out as the continue does, and its reply is given the same way.
        transactions.sendCommand(command(Command.EMVTransactionData), session.responses);
        // No new reply is registered, so the reply given for the continue frame serves this
        // command as well.
        assertEquals(PAN, success(Command.EMVTransactionData, ResponseType.CONTACT_ONLINE_DOL).get(Parameter.PAN));
    }

    @Test
    public void stopTransactionAsksForTheCardToBeRemoved() throws Exception {
        // Keyed by the leading FF811600 only; the frame actually sent adds 000000.
        session.answer("FF811600", "9000");

        transactions.sendCommand(command(Command.EMVStopTransaction), session.responses);

        assertEquals(ProgressMessage.PleaseRemoveCard + "  Command EMVStopTransaction sent. Please remove Card after beep.",
                session.responses.nextProgress());
        session.nextSuccess(Command.EMVStopTransaction);
        assertEquals("FF811600000000", session.lastSent());
    }

    @Test
    public void refusedStartReachesTheHandlerAsTheReadersError() throws Exception {
        Map<Parameter, Object> start = command(Command.EMVStartTransaction);
        // 6A80 without 9000 is the reader refusing the start, and it must surface as
        // InvalidParameters.
        session.answer(transactionCommand(start), "6A80");

        transactions.sendCommand(start, session.responses);

        session.nextError(Command.EMVStartTransaction, ErrorCode.InvalidParameters);
    }

    @Test
    public void magStripeTransactionGivesTheSwipedCardWithTheKsn() throws Exception {
        Map<Parameter, Object> start = command(Command.StartMagStripeTransaction);
        start.put(Parameter.P2Field, "02");
        // 95: magnetic card data as TLV.
        session.answer(transactionCommand(start), "955A08" + PAN + "9000");
        session.answer(ENCRYPTED_DATA_STATUS, KSN_STATUS);

        transactions.sendCommand(start, session.responses);

        Map response = success(Command.StartMagStripeTransaction, ResponseType.MAGNETIC_CARD_DATA);
        assertEquals(CardType.MagneticStripe, response.get(Parameter.CardType));
        assertEquals(PAN, response.get(Parameter.PAN));
        assertEquals(KSN, response.get(Parameter.KSN));
        // P2Field 02 becomes the fourth byte of FF811002000000, and the status request follows to
        // supply the KSN.
        assertEquals(List.of("FF811002000000", ENCRYPTED_DATA_STATUS), lastTwoSent());
    }

    @Test
    public void swipeIsCompletedWithTheEncryptedDataStatus() throws Exception {
        // Track 1 "%B" (6-bit characters), track 2 ";4" (4-bit digits), no track 3.
        session.answer(LandiCommandHelper.getReadMagStripeCommand(), "0000020522" + "0000020B04" + "01" + "9000");
        session.answer(ENCRYPTED_DATA_STATUS, KSN_STATUS);

        transactions.waitForMagneticCardSwipe(session.responses);

        // Two progress messages come before the result: first the wait, then the detected swipe,
        // which triggers the status request.
        assertEquals(ProgressMessage.WaitingforCardSwipe + "  Command WaitForMagneticCardSwipe sent. Please swipe the card.",
                session.responses.nextProgress());
        assertEquals(ProgressMessage.SwipeDetected + " Card swipe detected. Sending encrypted data status command...",
                session.responses.nextProgress());
        Map response = success(Command.WaitForMagneticCardSwipe, ResponseType.MAGNETIC_CARD_DATA);
        // The tracks come back re-encoded as ASCII hex of their characters.
        assertEquals(ByteUtils.byteArray2HexString("%B".getBytes()), response.get(Parameter.Track1Data));
        assertEquals(ByteUtils.byteArray2HexString(";4".getBytes()), response.get(Parameter.Track2Data));
        assertEquals(KSN, response.get(Parameter.KSN));
    }

    @Test
    public void stopWaitingForTheSwipeEndsTheWaitAsCancelled() throws Exception {
        // The reader gives no answer to the wait until it is cancelled.
        transactions.waitForMagneticCardSwipe(session.responses);
        session.responses.nextProgress();

        // Cancelling must end the pending wait with an error delivered through the same responses.
        transactions.stopWaitingForMagneticCardSwipe();

        session.nextError(Command.WaitForMagneticCardSwipe, ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand);
        // A cancelled wait is not followed by an encrypted data status request.
        assertFalse(session.sent().contains(ENCRYPTED_DATA_STATUS));
    }

    @Test
    public void cancelLastCommandEndsAWaitingStart() throws Exception {
        // No reply is registered, so the start stays pending after its insert-card progress until
        // cancelLastCommand ends it.
        transactions.sendCommand(command(Command.EMVStartTransaction), session.responses);
        session.responses.nextProgress();

        transactions.cancelLastCommand();

        session.nextError(Command.EMVStartTransaction, ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand);
    }
}
