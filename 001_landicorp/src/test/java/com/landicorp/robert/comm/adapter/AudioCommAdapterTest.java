package com.landicorp.robert.comm.adapter;

import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.ReaderStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCommAdapterTest {

    private final CCommControllerEx mController = new CCommControllerEx();
    private final ReaderStub mReader = new ReaderStub();
    private final AudioReaderLink mLink = AudioReaderLink.plugIn(mReader, new SquareModem(new AudioCommParam()));
    private AudioCommAdapter mAdapter;

    @After
    public void tearDown() {
        mAdapter.stopAdapt();
        mController.Close();
        mLink.unplug();
    }

    @Test
    public void calibrationFindsTheFirstWorkingParameters() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final int[] result = {1};
        final AudioCommParam[] found = {null};
        // The test frames start with four 0xff bytes.
        mReader.answer(new byte[] {(byte) 0xff}, new byte[] {0x00});
        mAdapter = new AudioCommAdapter(mController, RuntimeEnvironment.getApplication());
        mAdapter.registerAdapterListener(new CommAdapter.ICommAdapterListener<AudioCommParam>() {
            public void onProgress(double percent) {
            }

            public void onInformation(String info, AudioCommParam param) {
            }

            public void onComplete(int r, AudioCommParam param) {
                result[0] = r;
                found[0] = param;
                done.countDown();
            }
        });

        assertTrue(mAdapter.startAdapt());
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(0, result[0]);
        assertEquals(512, found[0].XCP_getFrameLength());
        assertEquals(3675, found[0].XCP_getRecvBaud());
        assertEquals(1000, found[0].XCP_getVoltage());
        assertEquals(44100, found[0].XCP_getRecordSampleFrequency());
    }
}
