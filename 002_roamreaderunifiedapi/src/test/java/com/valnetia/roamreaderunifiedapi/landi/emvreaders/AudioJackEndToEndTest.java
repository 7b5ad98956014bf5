/*
 * Runs the audio jack jobs of RoamReaderUnifiedAPI's device managers against a stub reader through
 * ReaderSession: calibration, turning the reader on, and the RP450c's Bluetooth pairing guided
 * over the jack. Callbacks put strings, or calibration parameters, into one queue.
 * ReaderSession.next reads that queue, or nextPairingEvent reads it while running the main looper
 * that pairing callbacks are posted on. Every test releases the manager or unplugs the link in a
 * finally block, so a recording left running cannot take a later test's replies.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.stubs.BluetoothReaderLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio jack jobs of RoamReaderUnifiedAPI's managers against the reader stand-in in the jack:
 * calibration, turning the reader on, and the RP450c's audio-assisted Bluetooth pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJackEndToEndTest {

    // The calibration's test frames start with four 0xff bytes; the reader answers each.
    private static final byte[] CALIBRATION_FRAME = {(byte) 0xff};

    /**
     * The reader's Bluetooth name, told over the jack and shown by the Bluetooth stub; a
     * successful pairing reports it.
     */
    private static final String NAME = "RP450c-0001";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by readerToPair; the new-reader pairing test uses it for the passkey and the
     * confirmation.
     */
    private BluetoothReaderLink bluetooth;
    /**
     * Holds Object because calibration puts CalibrationParameters here while the other callbacks
     * put strings.
     */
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

    /**
     * The result is ignored; a null parameters object becomes a string so the assertion message
     * shows it instead of a bare null.
     */
    private void calibrated(CalibrationResult result, CalibrationParameters parameters) {
        events.add(parameters == null ? "no parameters" : parameters);
    }

    @Test
    public void calibrationGivesTheParametersThatInitializeConnectsWith() throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        try {
            // The stub answers each calibration frame with a single 0x00.
            session.reader.answer(CALIBRATION_FRAME, new byte[] {0x00});
            session.manager.startCalibration(app, this::calibrated);
            Object parameters = ReaderSession.next(events);
            // The calibration is stopped once it has reported, before its parameters are used to
            // connect.
            session.manager.stopCalibration(app);
            // String.valueOf shows "no parameters" in the failure message when calibration gave
            // none.
            assertTrue(String.valueOf(parameters), parameters instanceof CalibrationParameters);

            // The parameters found are the ones the connection is opened with, which shows they
            // work end to end.
            session.connectOverAudioJack((CalibrationParameters) parameters);
            assertEquals(CommunicationType.AudioJack, session.manager.getActiveCommunicationType());
        } finally {
            session.releaseAndUnplug();
        }
    }

    @Test
    public void aStoppedCalibrationStopsAndTheNextOneRuns() throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        try {
            // The reader does not answer yet: the calibration goes on trying until it is stopped.
            session.manager.startCalibration(app, this::calibrated);
            // 200 ms lets the calibration send some frames before it is stopped.
            Thread.sleep(200);
            session.manager.stopCalibration(app);
            // The number of commands heard at the stop; the same number a second later shows
            // nothing was sent after stopCalibration.
            int heard = session.reader.commands().size();
            // Once the reader answers, a calibration still running would report within the second.
            session.reader.answer(CALIBRATION_FRAME, new byte[] {0x00});
            assertNull(events.poll(1, TimeUnit.SECONDS));
            assertEquals(heard, session.reader.commands().size());

            // A new calibration after a stopped one must still run and report parameters.
            session.manager.startCalibration(app, this::calibrated);
            assertTrue(ReaderSession.next(events) instanceof CalibrationParameters);
        } finally {
            session.manager.stopCalibration(app);
            session.audioLink.unplug();
            // The calibration leaves its audio link open; only the unplug, handled on the link's
            // own looper, stops its recording. Robolectric drops what a looper still has when the
            // test ends, and a recording left running takes the next test's reader replies.
            CountDownLatch handled = new CountDownLatch(ShadowLooper.getAllLoopers().size() - 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    new Handler(looper).post(handled::countDown);
                }
            }
            handled.await(2, TimeUnit.SECONDS);
        }
    }

    @Test
    public void turnOnOpensTheReaderInTheJack() throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        try {
            // With the reader in the jack, turning on succeeds and leaves the manager ready on the
            // audio jack.
            session.manager.turnOnDeviceViaAudioJack(app, turnOn);
            assertEquals("success", ReaderSession.next(events));
            assertTrue(session.manager.isReady());
            assertEquals(CommunicationType.AudioJack, session.manager.getActiveCommunicationType());
        } finally {
            session.releaseAndUnplug();
        }
    }

    @Test
    public void turnOnIsRefusedWithNothingInTheJackAndForAReaderWithoutAJack() throws Exception {
        // A fresh manager with no session and nothing in the jack reports failure rather than "not
        // supported".
        new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP450c).turnOnDeviceViaAudioJack(app, turnOn);
        assertEquals("failed No audiojack device detected", ReaderSession.next(events));

        // An RP45BT is refused as "not supported" even with a reader in the jack, so the refusal
        // follows the type.
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP45BT);
        try {
            session.manager.turnOnDeviceViaAudioJack(app, turnOn);
            assertEquals("not supported", ReaderSession.next(events));
        } finally {
            session.audioLink.unplug();
        }
    }

    private final AudioJackPairingListenerWithDevice pairing = new AudioJackPairingListenerWithDevice() {
        @Override
        public void onPairNotSupported() {
            events.add("not supported");
        }

        @Override
        public void onPairSucceeded(Device device) {
            // The name and the identifier record which Bluetooth device the pairing ended on.
            events.add("succeeded " + device.getName() + " " + device.getIdentifier());
        }

        @Override
        public void onPairFailed() {
            events.add("failed");
        }

        @Override
        public void onPairConfirmation(String readerPasskey, String phonePasskey, Device device) {
            // Both passkeys are recorded so the test can check that the reader's and the phone's
            // match.
            events.add("confirm " + readerPasskey + " " + phonePasskey + " " + device.getIdentifier());
        }
    };

    /**
     * An RP450c in the jack and in Bluetooth range, its manager initialized. Over the jack the
     * reader tells its Bluetooth address and name ("#1": address length, address, name length,
     * name).
     */
    private ReaderSession readerToPair(boolean bonded) throws Exception {
        ReaderSession session = ReaderSession.inAudioJack(DeviceType.RP450c);
        // Both Bluetooth permissions and an enabled adapter are set here, before the Bluetooth
        // part of pairing runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // bonded decides whether the stub already has a bond, or whether the pairing must go
        // through passkey confirmation.
        bluetooth = BluetoothReaderLink.inRange(session.reader, ReaderSession.ADDRESS, NAME, bonded);
        ByteArrayOutputStream identity = new ByteArrayOutputStream();
        // Each length is one byte via write(int). For NAME the length byte is 11, followed by its
        // 11 ASCII bytes.
        identity.write(ReaderSession.ADDRESS.length());
        identity.write(ReaderSession.ADDRESS.getBytes(StandardCharsets.US_ASCII));
        identity.write(NAME.length());
        identity.write(NAME.getBytes(StandardCharsets.US_ASCII));
        session.reader.answer("#1".getBytes(StandardCharsets.US_ASCII), identity.toByteArray());
        // The session itself is the status handler for initialize.
        session.manager.initialize(app, session);
        return session;
    }

    /**
     * The next pairing event within 10 s, running the main looper's tasks meanwhile, also those
     * it has for later (the listener is called 100 ms after each step).
     */
    private Object nextPairingEvent() throws InterruptedException {
        // Gives up after 10 s and returns null, which then fails the caller's assertion.
        long end = System.currentTimeMillis() + 10000;
        Object event = null;
        while (event == null && System.currentTimeMillis() < end) {
            // runToEndOfTasks also runs tasks posted for later, such as the listener calls delayed
            // by 100 ms.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            event = events.poll(10, TimeUnit.MILLISECONDS);
        }
        return event;
    }

    @Test
    public void aBondedReaderIsPairedWithTheAddressItTellsOverTheJack() throws Exception {
        ReaderSession session = readerToPair(true);
        try {
            session.manager.requestPairing(pairing);
            assertEquals("succeeded " + NAME + " " + ReaderSession.ADDRESS, nextPairingEvent());
        } finally {
            session.releaseAndUnplug();
        }
    }

    @Test
    public void aNewReaderIsPairedOnceThePhoneConfirmsItsPasskey() throws Exception {
        ReaderSession session = readerToPair(false);
        // The reader answers these bytes with 0x00, and the same bytes are what the Bluetooth stub
        // is told to confirm pairing on.
        byte[] match = {'#', '3', 1};
        bluetooth.confirmPairingOn(match);
        // The passkey is padded to six digits, so 42 becomes "000042". The reader sends the same
        // string for "#2", so both passkeys in the confirm event are equal.
        String passkey = String.format("%06d", bluetooth.passkey());
        session.reader.answer("#2".getBytes(StandardCharsets.US_ASCII), passkey.getBytes(StandardCharsets.US_ASCII));
        session.reader.answer(match, new byte[] {0x00});
        try {
            session.manager.requestPairing(pairing);
            assertEquals("confirm " + passkey + " " + passkey + " " + ReaderSession.ADDRESS, nextPairingEvent());
            session.manager.confirmPairing(true);
            assertEquals("succeeded " + NAME + " " + ReaderSession.ADDRESS, nextPairingEvent());
        } finally {
            // release without unplug: the audio link must stay plugged in to check whether it
            // still records.
            session.release();
        }
        // The pairing's audio channel is closed too: once released, nothing records from the jack.
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s, checking every 50 ms, for recording from the jack to stop.
        while (session.audioLink.recordedWithin(100) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Sampled before the unplug, which would end any recording by itself; the assertion comes
        // after the unplug so the link is pulled out even if it fails.
        boolean recording = session.audioLink.recordedWithin(100);
        session.audioLink.unplug();
        assertFalse(recording);
    }

    @Test
    public void aReaderWithoutAJackRefusesToPair() throws Exception {
        // No initialization is needed: a type without a jack is refused straight away.
        new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP45BT).requestPairing(pairing);
        assertEquals("not supported", nextPairingEvent());
    }
}
