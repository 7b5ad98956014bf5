package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio jack jobs of RoamReaderUnifiedAPI's managers against the reader stand-in in the jack:
 * calibration, turning the reader on, and the RP450c's audio-assisted Bluetooth pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class RP450cAudioJackTest {

    // The calibration's test frames start with four 0xff bytes; the reader answers each.
    private static final byte[] CALIBRATION_FRAME = {(byte) 0xff};

    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    private final TurnOnDeviceCallback turnOn = new TurnOnDeviceCallback() {
        @Override
        public void notSupported() {
            events.add("not supported");
        }

        @Override
        public void success() {
            events.add("success");
        }

        @Override
        public void failed(String message) {
            events.add("failed " + message);
        }
    };

    private void calibrated(CalibrationResult result, CalibrationParameters parameters) {
        events.add(parameters == null ? "no parameters" : parameters);
    }

    @Test
    public void calibrationGivesTheParametersThatInitializeConnectsWith() throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        try {
            session.reader.answer(CALIBRATION_FRAME, new byte[] {0x00});
            session.manager.startCalibration(app, this::calibrated);
            Object parameters = ReaderSession.next(events);
            session.manager.stopCalibration(app);
            assertTrue(String.valueOf(parameters), parameters instanceof CalibrationParameters);

            session.connectOverAudioJack((CalibrationParameters) parameters);
            assertEquals(CommunicationType.AudioJack, session.manager.getActiveCommunicationType());
        } finally {
            session.release();
            session.audioLink.unplug();
        }
    }

    @Test
    public void aStoppedCalibrationStopsAndTheNextOneRuns() throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        try {
            // The reader does not answer yet: the calibration goes on trying until it is stopped.
            session.manager.startCalibration(app, this::calibrated);
            Thread.sleep(200);
            session.manager.stopCalibration(app);
            int heard = session.reader.commands().size();
            // Once the reader answers, a calibration still running would report within the second.
            session.reader.answer(CALIBRATION_FRAME, new byte[] {0x00});
            assertNull(events.poll(1, TimeUnit.SECONDS));
            assertEquals(heard, session.reader.commands().size());

            session.manager.startCalibration(app, this::calibrated);
            assertTrue(ReaderSession.next(events) instanceof CalibrationParameters);
        } finally {
            session.manager.stopCalibration(app);
            session.audioLink.unplug();
        }
    }

    @Test
    public void turnOnOpensTheReaderInTheJack() throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        try {
            session.manager.turnOnDeviceViaAudioJack(app, turnOn);
            assertEquals("success", ReaderSession.next(events));
            assertTrue(session.manager.isReady());
            assertEquals(CommunicationType.AudioJack, session.manager.getActiveCommunicationType());
        } finally {
            session.release();
            session.audioLink.unplug();
        }
    }

    @Test
    public void turnOnIsRefusedWithNothingInTheJackAndForAReaderWithoutAJack() throws Exception {
        new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP450c).turnOnDeviceViaAudioJack(app, turnOn);
        assertEquals("failed No audiojack device detected", ReaderSession.next(events));

        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP45BT);
        try {
            session.manager.turnOnDeviceViaAudioJack(app, turnOn);
            assertEquals("not supported", ReaderSession.next(events));
        } finally {
            session.audioLink.unplug();
        }
    }
}
