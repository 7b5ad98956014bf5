/*
 * Tests that the RP450c manager built by RoamReaderUnifiedAPI connects, reads the reader version
 * and releases over Bluetooth, over USB and through the audio jack. Each test gets a connected
 * ReaderSession. The shared helper then programs the version reply, drives readVersion through the
 * configuration manager and checks the disconnect status. The session's manager, reader, handler
 * and response queue are the state every step shares. The Bluetooth test also reuses one manager
 * across two readers and an unreachable third.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.BluetoothReaderLink;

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
        // The reply is 190 bytes of spaces with RP450c in its first six bytes. The helper relies
        // only on the hardware type read from that start, and the reply is sent with the 9000
        // success status appended.
        byte[] version = new byte[190];
        Arrays.fill(version, (byte) ' ');
        System.arraycopy("RP450c".getBytes(), 0, version, 0, 6);
        // Maps the read-version command to this reply, so the query below is answered without any
        // other setup.
        session.answer(LandiCommandHelper.getReadVersionCommand(), ByteUtils.byteArray2HexString(version) + "9000");

        session.manager.getConfigurationManager().readVersion(session.responses);
        Map response = session.responses.next();
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        ReaderVersionInfo info = (ReaderVersionInfo) response.get(Parameter.ReaderVersionInfo);
        assertEquals("RP450c", info.getHardwareType());
        // A reader that lists no parameter files reads back from its own JSON.
        assertEquals(info.toString(), ReaderVersionInfo.newInstanceFromJson(info.toString()).toString());

        // The release comes only after the response has been taken, and it must queue a
        // "disconnected" status on the session's handler.
        session.release();
        assertEquals("disconnected", session.nextStatus());
    }

    @Test
    public void overBluetooth() throws Exception {
        ReaderSession first = ReaderSession.overBluetooth(DeviceType.RP450c);
        readVersionAndRelease(first);

        // The same manager on another reader takes that reader's first reply.
        ReaderSession second = new ReaderSession();
        // The second session borrows the first session's manager, already released, to show that
        // it can be activated on another device and initialized again.
        second.manager = first.manager;
        BluetoothReaderLink.inRange(second.reader, "00:11:22:AA:BB:02", "RP450c-0002", true);
        second.manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-0002", "00:11:22:AA:BB:02"));
        second.manager.initialize(second.app, second);
        assertEquals("connected", second.nextStatus());
        readVersionAndRelease(second);

        // Where no reader is in range, the open fails, after trying its socket methods in turn
        // with pauses between them (over 15 s).
        second.manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, CommunicationType.Bluetooth, "RP450c-0003", "00:11:22:AA:BB:03"));
        second.manager.initialize(second.app, second);
        String status = null;
        // nextStatus may give null while the open is still retrying. Up to three waits are
        // allowed, and the loop stops at the first status that arrives.
        for (int i = 0; i < 3 && status == null; i++) {
            status = second.nextStatus();
        }
        assertEquals("error STATE_IDLE", status);
    }

    @Test
    public void overUsbAfterTheBootCommand() throws Exception {
        ReaderSession session = ReaderSession.overUsb(DeviceType.RP450c);
        readVersionAndRelease(session);
        // The USB open sends the boot command before anything else, so it is the first entry in
        // the reader's command log, ahead of the version query.
        assertArrayEquals(ByteUtils.hexString2Bytes(LandiCommandHelper.getBootCommand()), session.reader.commands().get(0));
    }

    @Test
    public void overTheAudioJackOncePlugged() throws Exception {
        ReaderSession session = new ReaderSession();
        // The manager is initialized before anything is plugged in, so it must pick the reader up
        // when the audio link appears rather than during initialize.
        session.manager = new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP450c);
        session.manager.initialize(session.app, session);
        AudioReaderLink link = AudioReaderLink.plugIn(session.reader, new SquareModem(new AudioCommParam()));
        try {
            assertEquals("connected", session.nextStatus());
            readVersionAndRelease(session);
        } finally {
            // Unplugging in finally runs even when an assertion fails.
            link.unplug();
        }
    }
}
