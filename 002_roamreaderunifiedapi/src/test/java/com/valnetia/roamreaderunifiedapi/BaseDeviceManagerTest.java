/*
 * Checks how BaseDeviceManager hands results to callers. An error response raised on a worker
 * thread either waits on the main looper or reaches the handler on that worker, depending on the
 * static posting flag of RoamReaderUnifiedAPI. Status calls map onto the DeviceStatusHandler
 * methods. A minimal Manager subclass answers every abstract member with a no-op, so only the base
 * class's posting code runs. The handler records each map and the thread it ran on, and the tests
 * read those lists after the worker has joined or the main looper has been idled.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDeviceManagerTest {

    private final Manager manager = new Manager();
    /**
     * Plain lists are enough because the tests read them only after join() or after idling the
     * looper on the test's own thread.
     */
    private final List<Map> responses = new ArrayList<>();
    private final List<Thread> responseThreads = new ArrayList<>();
    /**
     * Records the thread with each map so the tests can tell whether delivery happened on the main
     * looper's thread or on the worker.
     */
    private final DeviceResponseHandler handler = new DeviceResponseHandler() {
        @Override
        public void onResponse(Map responseData) {
            responses.add(responseData);
            responseThreads.add(Thread.currentThread());
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
        }
    };

    @After
    public void restoreDefault() {
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(true);
    }

    private void answerNotSupportedFromWorkerThread() throws InterruptedException {
        // join() returns only after the call has finished on the worker, so a response not yet in
        // the list must still be queued elsewhere.
        Thread worker = new Thread(() -> manager.sendCommandNotSupportedError(Command.ReadVersion, handler));
        worker.start();
        worker.join();
    }

    @Test
    public void responseFromAnotherThreadReachesHandlerOnMainLooper() throws InterruptedException {
        answerNotSupportedFromWorkerThread();
        // Nothing has arrived yet: with posting on, the response was queued on the paused main
        // looper instead of being delivered on the worker.
        assertTrue(responses.isEmpty());

        // Running the queued main-looper tasks is what delivers it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, responses.size());
        assertSame(Looper.getMainLooper().getThread(), responseThreads.get(0));
        // The map carries the command it answers, ResponseCode.Error and
        // ErrorCode.NOT_SUPPORTED_BY_READER.
        assertEquals(Command.ReadVersion, responses.get(0).get(Parameter.Command));
        assertEquals(ResponseCode.Error, responses.get(0).get(Parameter.ResponseCode));
        assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, responses.get(0).get(Parameter.ErrorCode));
    }

    @Test
    public void responseGoesStraightToHandlerWhenPostingOnUiThreadIsOff() throws InterruptedException {
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);

        // No idle() here: with posting off, the response must already be in the list when join()
        // returns.
        answerNotSupportedFromWorkerThread();

        assertEquals(1, responses.size());
        assertTrue(responseThreads.get(0) != Looper.getMainLooper().getThread());
    }

    @Test
    public void statusMapsToConnectedDisconnectedOrErrorAndNullHandlerIsIgnored() {
        final List<String> events = new ArrayList<>();
        DeviceStatusHandler statusHandler = new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onError(String message) {
                events.add("error:" + message);
            }
        };

        // True with no message gives onConnected, false with no message gives onDisconnected, and
        // false with a message gives onError(message).
        manager.postDeviceStatusOnUiThread(statusHandler, true, null);
        manager.postDeviceStatusOnUiThread(statusHandler, false, null);
        manager.postDeviceStatusOnUiThread(statusHandler, false, "Non-preferred device attached");
        // A null status handler or null response handler must be ignored without throwing; the
        // expected list has no entry for "lost".
        manager.postDeviceStatusOnUiThread(null, false, "lost");
        manager.postResponseOnUiThread(null, manager.createErrorResponseMap(Command.ReadVersion, ErrorCode.NOT_SUPPORTED_BY_READER));

        List<String> expected = new ArrayList<>();
        expected.add("connected");
        expected.add("disconnected");
        expected.add("error:Non-preferred device attached");
        // Checked without idling the looper, so calls made on the test's own thread are expected
        // to reach the handler before they return.
        assertEquals(expected, events);
    }

    /**
     * The smallest concrete manager: everything but what BaseDeviceManager gives does nothing.
     */
    private static class Manager extends BaseDeviceManager {
        /**
         * Each member here does nothing and returns false or null, and getConfigurationManager and
         * getTransactionManager give null. These tests therefore stay on base-class code that does
         * not call them.
         */
        @Override public DeviceType getType() { return DeviceType.UNKNOWN; }
        @Override public boolean initialize(Context ctx, DeviceStatusHandler h) { return false; }
        @Override public boolean initialize(Context ctx, DeviceStatusHandler h, CalibrationParameters p) { return false; }
        @Override public boolean initialize(Context ctx, boolean noDelay, DeviceStatusHandler h) { return false; }
        @Override public boolean initialize(Context ctx, boolean noDelay, int timeout, DeviceStatusHandler h) { return false; }
        @Override public boolean initialize(Context ctx, boolean noDelay, int timeout, String json, DeviceStatusHandler h) { return false; }
        @Override public boolean initialize(Context ctx, boolean noDelay, int timeout, String json, boolean auto, DeviceStatusHandler h) { return false; }
        @Override public boolean initialize(Context ctx, Boolean noDelay, DeviceStatusHandler h, LedPairingCallback c) { return false; }
        @Override public boolean initialize(Context ctx, Boolean noDelay, int timeout, String json, DeviceStatusHandler h, LedPairingCallback c) { return false; }
        @Override public void release(ReleaseHandler h) { }
        @Override public boolean isReady() { return false; }
        @Override public ConfigurationManager getConfigurationManager() { return null; }
        @Override public TransactionManager getTransactionManager() { return null; }
        @Override public DisplayControl getDisplayControl() { return null; }
        @Override public KeyPadControl getKeypadControl() { return null; }
        @Override public void registerDeviceStatusHandler(DeviceStatusHandler h) { }
        @Override public void searchDevices(Context ctx, SearchListener l) { }
        @Override public void searchDevices(Context ctx, Boolean bonded, SearchListener l) { }
        @Override public void searchDevices(Context ctx, Boolean bonded, Long ms, SearchListener l) { }
        @Override public void searchDevices(Context ctx, Boolean bonded, Long ms, Short low, Short high, SearchListener l) { }
        @Override public void searchDevices(Context ctx, Boolean bonded, Long ms, Short low, Short high, List<CommunicationType> types, SearchListener l) { }
        @Override public void cancelSearch() { }
        @Override public void getAlreadyPairedDevices(Context ctx, String name, DeviceResponseHandler h) { }
        @Override public void requestPairing(AudioJackPairingListener l) { }
        @Override public void requestPairing(AudioJackPairingListenerWithDevice l) { }
        @Override public void confirmPairing(Boolean matching) { }
        @Override public void startCalibration(Context ctx, CalibrationListener l) { }
        @Override public void stopCalibration(Context ctx) { }
        @Override public void turnOnDeviceViaAudioJack(Context ctx, TurnOnDeviceCallback c) { }
        @Override public void stopInitialization() { }
        @Override public CommunicationType getActiveCommunicationType() { return null; }
    }
}
