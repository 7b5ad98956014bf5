/*
 * Drives CCommControllerEx against a ReaderStub through an AudioReaderLink that carries audio
 * through SquareModem. Each listener callback becomes a short string in a blocking queue, and the
 * tests read these strings with a five-second wait. Events that can arrive in either order are
 * compared as sets. Each test gets a freshly plugged link, and the controller is closed before the
 * link is unplugged.
 */
package com.landicorp.robert.comm.control;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.landicorp.emv.comm.api.HeadsetPlugReceiver;
import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.ReaderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CCommControllerExTest {

    /**
     * Filled by the controller's callbacks and read by the test, which can block on it for events
     * that have not been posted yet.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
    private final CCommControllerEx mController = new CCommControllerEx();
    private final ReaderStub mReader = new ReaderStub();
    private AudioReaderLink mLink;

    private final CCommController.ICommControllerListener mListener = new CCommController.ICommControllerListener() {
        public void onSend(byte frameType) { mEvents.add("send " + (char) frameType); }
        public void onParameter(byte[] data) { mEvents.add("parameter " + data.length); }
        public void onData(byte[] data) { mEvents.add("data " + new String(data)); }
        public void onCancel(byte[] data) { mEvents.add("cancel"); }
        public void onShutdown(byte[] data) { mEvents.add("shutdown"); }
        public void onMessage(byte[] data) { mEvents.add("message"); }
        public void onError(int code, String details) { mEvents.add("error " + code); }
        public void onDevicePlugged() { mEvents.add("plugged"); }
        public void onDeviceUnplugged() { mEvents.add("unplugged"); }
    };

    @Before
    public void setUp() {
        mLink = AudioReaderLink.plugIn(mReader, new SquareModem(new AudioCommParam()));
    }

    @After
    public void tearDown() {
        mController.Close();
        // Unplugs whichever link is current, including one that the test put in place of the
        // first.
        mLink.unplug();
    }

    private String next() throws InterruptedException {
        // Returns null if nothing arrives within five seconds, and that null then fails the
        // comparison.
        return mEvents.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Gathers count events into a set, so their order is ignored; a repeated event would collapse
     * into one entry and leave the set short.
     */
    private Set<String> next(int count) throws InterruptedException {
        Set<String> events = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            events.add(next());
        }
        return events;
    }

    private static Set<String> events(String... events) {
        return new HashSet<String>(Arrays.asList(events));
    }

    private void open() {
        Application app = RuntimeEnvironment.getApplication();
        // Open must return 0, and the listener passed here receives every event that the tests
        // read.
        assertEquals(0, mController.Open(null, app, mListener, CCommController.CommProject.PRJ_COMM_F2F));
    }

    @Test
    public void cutAnswerIsRefusedAndItsResendReceived() throws Exception {
        open();
        mReader.answer("ping".getBytes(), "pong".getBytes());
        // The stub reader answers ping with pong, and the link drops its next answer. The
        // controller therefore reports error -11, and the answer sent again still arrives as data
        // pong.
        mLink.cutNextAnswer();
        assertEquals(0, mController.SendData("ping".getBytes()));
        assertEquals(events("send D", "error -11", "data pong"), next(3));
    }

    @Test
    public void headsetPlugReachesTheListeners() throws Exception {
        final List<Boolean> detected = new ArrayList<Boolean>();
        HeadsetPlugReceiver receiver = HeadsetPlugReceiver.getInstance();
        // Records each plug state that the receiver reports.
        receiver.setListener(detected::add);
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        open();

        // Unplugging reports error -10 together with unplugged; plugging a new link back in
        // reports plugged.
        mLink.unplug();
        assertEquals(events("error -10", "unplugged"), next(2));
        mLink = AudioReaderLink.plugIn(mReader, new SquareModem(new AudioCommParam()));
        assertEquals("plugged", next());
        // The plug broadcast reaches the receiver only when the main looper runs its pending work,
        // so after idling, detected holds exactly one true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), detected);
        app.unregisterReceiver(receiver);
    }
}
