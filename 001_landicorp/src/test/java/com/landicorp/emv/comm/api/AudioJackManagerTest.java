/*
 * Robolectric tests of AudioJackManager against the reader stub, joined through a simulated audio
 * link that uses a square-wave modem. One test opens in master-slave mode, sends a command,
 * expects the send report and then the scripted reply on the callback, and checks that closing
 * returns quickly. The other runs calibration and checks the parameters it settles on. Events are
 * collected as strings on a queue, next waits up to 5 s for each one, and tearDown releases the
 * manager and unplugs the link after every test.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.ReaderStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioJackManagerTest {

    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
    private final ReaderStub mReader = new ReaderStub();
    /**
     * The modem is built from default AudioCommParam settings.
     */
    private final AudioReaderLink mLink = AudioReaderLink.plugIn(mReader, new SquareModem(new AudioCommParam()));
    private final AudioJackManager mManager = new AudioJackManager(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        mManager.closeResource();
        mLink.unplug();
    }

    private String next() throws InterruptedException {
        return mEvents.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void openExchangeClose() throws Exception {
        // The reader answers a command starting 1D 01 with 1D 01 00, which appears below as [29,
        // 1, 0].
        mReader.answer(new byte[] {0x1d, 0x01}, new byte[] {0x1d, 0x01, 0x00});
        CommunicationCallBack callback = new CommunicationCallBack() {
            public void onSendOK() { mEvents.add("sent"); }
            public void onProgress(byte[] data) { mEvents.add("progress"); }
            public void onReceive(byte[] data) { mEvents.add("received " + Arrays.toString(data)); }
            public void onTimeout() { mEvents.add("timeout"); }
            public void onError(int code, String msg) { mEvents.add("error " + code); }
        };

        assertEquals(0, mManager.openDevice("audio", callback, CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE));
        assertTrue(mManager.isConnected());
        List<Byte> command = new ArrayList<Byte>(Arrays.asList((byte) 0x1d, (byte) 0x01));
        // exchangeData returns 0 once the exchange starts. Results arrive on the callback, the
        // send report first and the reply second.
        assertEquals(0, mManager.exchangeData(command, 5000));
        assertEquals("sent", next());
        assertEquals("received [29, 1, 0]", next());

        long begin = System.currentTimeMillis();
        mManager.closeDevice();
        // The reader's shutdown answer ends the wait long before its 12 s timeout.
        assertTrue(System.currentTimeMillis() - begin < 5000);
        assertFalse(mManager.isConnected());
    }

    @Test
    public void calibrationFindsTheFirstWorkingParameters() throws Exception {
        final LinkedBlockingQueue<CommParameter> found = new LinkedBlockingQueue<CommParameter>();
        // Preset to 1, so only an onComplete reporting 0 passes the check.
        final int[] result = {1};
        // The calibration frames start with four 0xff bytes.
        mReader.answer(new byte[] {(byte) 0xff}, new byte[] {0x00});

        // calibrateCommParameter returns at once and the result comes later through onComplete,
        // hence the 60 s wait below.
        assertTrue(mManager.calibrateCommParameter("audio", new CalibrateParamCallback() {
            public void onProgress(double percent) {
            }

            public void onInformation(String info) {
            }

            public void onComplete(int r, CommParameter param) {
                result[0] = r;
                found.add(param);
            }
        }));

        // poll returns null after 60 s without a result, and the call on null then throws, failing
        // the test.
        AudioCommParam param = found.poll(60, TimeUnit.SECONDS).getAudioCommParam();
        assertEquals(0, result[0]);
        // The expected frame length, receive baud, voltage and sample rate are the first candidate
        // set this reader accepts, as the test name states.
        assertEquals(512, param.XCP_getFrameLength());
        assertEquals(3675, param.XCP_getRecvBaud());
        assertEquals(1000, param.XCP_getVoltage());
        assertEquals(44100, param.XCP_getRecordSampleFrequency());
        // Calibration is stopped explicitly before tearDown closes the manager.
        mManager.stopCalibrate();
    }
}
