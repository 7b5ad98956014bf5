package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.stubs.AudioReaderLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * An RP450c manager, made as RoamReaderUnifiedAPI makes it, over each link to the reader
 * stand-in: initialize, read the version, release.
 */
@RunWith(RobolectricTestRunner.class)
public class RP450cDeviceManagerTest {

    /**
     * The reader answers the version query with a short version reply whose hardware type is
     * RP450c, then reads it through the manager and releases it.
     */
    private static void readVersionAndRelease(ReaderSession session) throws Exception {
        byte[] version = new byte[190];
        Arrays.fill(version, (byte) ' ');
        System.arraycopy("RP450c".getBytes(), 0, version, 0, 6);
        session.answer(LandiCommandHelper.getReadVersionCommand(), ByteUtils.byteArray2HexString(version) + "9000");

        session.manager.getConfigurationManager().readVersion(session.responses);
        Map response = session.responses.next();
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        assertEquals("RP450c", ((ReaderVersionInfo) response.get(Parameter.ReaderVersionInfo)).getHardwareType());

        session.release();
        assertEquals("disconnected", session.nextStatus());
    }

    @Test
    public void overBluetooth() throws Exception {
        readVersionAndRelease(ReaderSession.overBluetooth(DeviceType.RP450c));
    }

    @Test
    public void overUsbAfterTheBootCommand() throws Exception {
        ReaderSession session = ReaderSession.overUsb(DeviceType.RP450c);
        readVersionAndRelease(session);
        assertArrayEquals(ByteUtils.hexString2Bytes(LandiCommandHelper.getBootCommand()), session.reader.commands().get(0));
    }

    @Test
    public void overTheAudioJackOncePlugged() throws Exception {
        ReaderSession session = new ReaderSession();
        session.manager = new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP450c);
        session.manager.initialize(session.app, session);
        AudioReaderLink link = AudioReaderLink.plugIn(session.reader, new SquareModem(new AudioCommParam()));
        try {
            assertEquals("connected", session.nextStatus());
            readVersionAndRelease(session);
        } finally {
            link.unplug();
        }
    }
}
