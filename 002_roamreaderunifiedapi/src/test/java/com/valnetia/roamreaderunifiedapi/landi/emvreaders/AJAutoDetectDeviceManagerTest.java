/*
 * Tests the manager that RoamReaderUnifiedAPI.getAudioJackDeviceManager returns for a preferred
 * type list. It refuses any list that holds a type without an audio jack. Once a stub reader is
 * plugged in, it identifies the reader from its read-version reply, or reports an error when no
 * reply comes. Status callbacks go to a StatusRecorder. Each detection test waits in awaitRelease
 * for the manager to let go of the link before unplugging it.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.ReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AJAutoDetectDeviceManagerTest {

    /**
     * A fresh recorder for each test, since JUnit makes a new instance per test method.
     */
    private final StatusRecorder handler = new StatusRecorder();

    @Test
    public void aListWithATypeWithoutAudioJackIsRefused() {
        try {
            // One type without an audio jack is enough to refuse the whole list with
            // IllegalArgumentException.
            RoamReaderUnifiedAPI.getAudioJackDeviceManager(Arrays.asList(DeviceType.RP450c, DeviceType.RP45BT));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Preferred types contain a type that does not support Audiojack", e.getMessage());
        }
    }

    @Test
    public void aPluggedRp450cIsDetectedByItsVersion() throws Exception {
        // The short version reply (190 bytes, the hardware type in its first 16), then 9000.
        byte[] reply = new byte[192];
        // Space padding means the hardware type field reads RP450C followed by spaces.
        Arrays.fill(reply, (byte) ' ');
        System.arraycopy("RP450C".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 6);
        // The last two bytes are the status word 9000 that closes the reply.
        reply[190] = (byte) 0x90;
        reply[191] = 0x00;
        ReaderStub reader = new ReaderStub();
        // The stub answers only when it hears exactly the bytes of the read-version command.
        reader.answer(ByteUtils.hexString2Bytes(LandiCommandHelper.getReadVersionCommand()), reply);
        DeviceManager manager = RoamReaderUnifiedAPI.getAudioJackDeviceManager(Collections.singletonList(DeviceType.RP450c));
        manager.initialize(RuntimeEnvironment.getApplication(), handler);

        AudioReaderLink link = AudioReaderLink.plugIn(reader, new SquareModem(new AudioCommParam()));
        try {
            assertEquals("connected", handler.next());
            assertEquals(DeviceType.RP450c, manager.getType());
            // The configuration manager is the RP450c manager chosen from the version, not a
            // generic one.
            assertTrue(manager.getConfigurationManager() instanceof RP450cDeviceManager);
        } finally {
            // The reader is pulled out only once the link is closed: unplugged, the recording of
            // a link still open reads silence unpaced and fills the memory.
            handler.awaitRelease(manager);
            link.unplug();
        }
    }

    @Test
    public void aReaderThatDoesNotTellItsVersionEndsTheDetection() throws Exception {
        // A new ReaderStub with no replies programmed never answers the version request.
        DeviceManager manager = RoamReaderUnifiedAPI.getAudioJackDeviceManager(Collections.singletonList(DeviceType.RP450c));
        manager.initialize(RuntimeEnvironment.getApplication(), handler);

        AudioReaderLink link = AudioReaderLink.plugIn(new ReaderStub(), new SquareModem(new AudioCommParam()));
        try {
            // The version is waited for 10 s, longer than one handler.next().
            String status = handler.next();
            // If the first next() returns null because the 10 s wait outlasted it, a second call
            // waits for the error.
            assertEquals("error Timed out reading version of device attached", status != null ? status : handler.next());
        } finally {
            handler.awaitRelease(manager);
            link.unplug();
        }
    }
}
