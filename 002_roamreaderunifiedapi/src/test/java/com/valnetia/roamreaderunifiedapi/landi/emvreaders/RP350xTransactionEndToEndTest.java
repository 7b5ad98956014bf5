package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.ReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

/**
 * An EMV start on an RP350x, the audio-jack reader that selects a known application itself,
 * from RoamReaderUnifiedAPI to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RP350xTransactionEndToEndTest {

    /**
     * Receives connection status from the device manager; the test waits on it for connected, and
     * at the end for the release.
     */
    private final StatusRecorder handler = new StatusRecorder();

    @Test
    public void knownApplicationIsSelectedWithoutTheCallerAndAnswersTheStart() throws Exception {
        String aid = "A0000001524010";
        String pan = "6011000990139424";
        Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        ReaderStub reader = new ReaderStub();
        // 01: the card's applications, one: its AID, its label and a version byte.
        reader.answer(ByteUtils.hexString2Bytes(LandiCommandHelper.getTransactionCommand(DeviceType.RP350x, new EnumMap<>(start))),
                ByteUtils.hexString2Bytes("0101" + "07" + aid + "04" + ByteUtils.byteArray2HexString("DISC".getBytes()) + "01" + "9000"));
        // The AID from the list is echoed in the selection frame, where 000007 counts its 7 bytes,
        // and the reply 90 5A 08 carries the 16-digit PAN.
        reader.answer(ByteUtils.hexString2Bytes("FF8112000007" + aid + "00"), ByteUtils.hexString2Bytes("905A08" + pan + "9000"));
        // Activation comes before initialize, and the link is plugged in last, after which the
        // handler is expected to report connected.
        DeviceManager manager = new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP350x);
        manager.getConfigurationManager().activateDevice(Device.newAudioJackDeviceInstance(DeviceType.RP350x));
        manager.initialize(RuntimeEnvironment.getApplication(), handler);
        AudioReaderLink link = AudioReaderLink.plugIn(reader, new SquareModem(new AudioCommParam()));
        try {
            assertEquals("connected", handler.next());
            // A fresh response queue for this one call, read in order: progress first, then the
            // result.
            ReaderSession.Responses responses = new ReaderSession.Responses();

            manager.getTransactionManager().sendCommand(start, responses);

            // The caller sent only the start: the selection the reader asked for is answered as
            // the start's reply, with no progress of its own.
            assertEquals(ProgressMessage.PleaseInsertCard + "  Command EMVStartTransaction sent. Please Insert Card after beep.",
                    responses.nextProgress());
            Map response = responses.next();
            assertEquals(Command.EMVStartTransaction, response.get(Parameter.Command));
            assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
            assertEquals(ResponseType.CONTACT_AMOUNT_DOL, response.get(Parameter.ResponseType));
            // The PAN arrives in the selection's reply but is reported under the start command.
            assertEquals(pan, response.get(Parameter.PAN));
        } finally {
            // The reader is pulled out only once the link is closed: unplugged, the recording of
            // a link still open reads silence unpaced and fills the memory.
            handler.awaitRelease(manager);
            link.unplug();
        }
    }
}
