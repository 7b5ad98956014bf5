/*
 * Saves an AudioCommParam through CommParameter to a temporary file named audio.xml, loads it into
 * a new CommParameter and builds a CSetting from it with F2FCreate. It then checks that each value
 * set here comes out of the setting's getters.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.emv.comm.api.CommParameter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CSettingFactoryTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void savedParametersLoadIntoTheSetting() throws Exception {
        AudioCommParam param = new AudioCommParam();
        param.XCP_setRecvBaud((short) 1837);
        param.XCP_setVoltage((short) 250);
        param.XCP_setFrameLength((short) 128);
        param.XCP_setPlaySampleFrequency(48000);
        String path = mFolder.newFile("audio.xml").getPath();
        // save and load report success as booleans, so both are asserted before any value is read.
        assertTrue(new CommParameter(param, CommParameter.CommParamType.TYPE_AUDIOJACK).save(path));

        CommParameter loaded = new CommParameter();
        assertTrue(loaded.load(path));
        CSetting setting = CSettingFactory.F2FCreate(loaded.getAudioCommParam());

        assertEquals(1837, setting.getRecordBaudRate());
        assertEquals(250, setting.getDeviceOuputVoltage());
        assertEquals(128, setting.getFrameMaxLength());
        assertEquals(48000, setting.getPlaySampleRate());
        // The play baud rate is never set in this test, so this value is not one that went through
        // the save and load.
        assertEquals(3675, setting.getPlayBaudRate());
    }
}
