package com.landicorp.robert.comm.control;

import android.app.Application;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CCommControllerExTest {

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
        mLink.unplug();
    }

    private String next() throws InterruptedException {
        String event = mEvents.poll(5, TimeUnit.SECONDS);
        return event;
    }

    @Test
    public void exchange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, mController.Open(null, app, mListener, CCommController.CommProject.PRJ_COMM_F2F));
        assertEquals(0, mController.SendParameter());
        assertEquals(new HashSet<String>(Arrays.asList("send P", "parameter 6")), new HashSet<String>(Arrays.asList(next(), next())));
        mReader.answer("ping".getBytes(), "pong".getBytes());
        assertEquals(0, mController.SendData("ping".getBytes()));
        assertEquals(new HashSet<String>(Arrays.asList("send D", "data pong")), new HashSet<String>(Arrays.asList(next(), next())));
    }
}
