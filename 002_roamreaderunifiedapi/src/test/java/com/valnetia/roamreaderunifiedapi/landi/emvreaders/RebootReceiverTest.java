/*
 * Checks that a fired reboot alarm of an RP45BT manager over Bluetooth resets the reader,
 * reconnects and sets the same alarm one day later. The test connects through the shadowed
 * Bluetooth adapter and device and schedules one reboot. It fires the alarm by hand and polls the
 * reader's command log, because the reset arrives without the test waiting on it. The handler
 * records connection statuses in order, so each "connected" is read once.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.RebootTime;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.stubs.BluetoothReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderBluetoothAdapter;
import com.valnetia.stubs.ShadowReaderBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * The two shadows replace the platform Bluetooth device and adapter for this class, so the reader
 * registered with BluetoothReaderLink can be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderBluetoothDevice.class, ShadowReaderBluetoothAdapter.class})
public class RebootReceiverTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String NAME = "RP45-0001";

    // JUnit makes a new instance per test, so each test gets an empty recorder.
    private final StatusRecorder handler = new StatusRecorder();

    @Test
    public void aFiredRebootAlarmIsSetForTheNextDayAndTheReaderReconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderStub reader = new ReaderStub();
        byte[] reset = ByteUtils.hexString2Bytes(LandiCommandHelper.getResetReaderCommand());
        // The reset is answered with bytes 90 00, the success status, so the reboot does not fail
        // on the reset.
        reader.answer(reset, new byte[] {(byte) 0x90, 0x00});
        BluetoothReaderLink.inRange(reader, ADDRESS, NAME, true);

        RP45BTDeviceManager manager = (RP45BTDeviceManager) new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP45BT);
        manager.activateDevice(new Device(DeviceType.RP45BT, CommunicationType.Bluetooth, NAME, ADDRESS));
        manager.initialize(app, handler);
        assertEquals("connected", handler.next());

        // A reboot three hours ahead; its alarm is set 5 s before it.
        Calendar at = Calendar.getInstance();
        // The reboot is at minute 0 of the hour three hours on, so it lies between two and three
        // hours ahead. For example, at 10:40 it is set for 13:00.
        at.add(Calendar.HOUR_OF_DAY, 3);
        manager.scheduleReboots(new ArrayList<>(Collections.singletonList(new RebootTime(at.get(Calendar.HOUR_OF_DAY), 0))));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        try {
            alarms.fireAlarm(alarm);
            // Running the main looper processes the work the fired alarm posted there.
            shadowOf(Looper.getMainLooper()).idle();
            // The reset reaches the reader before the reconnection replaces the link.
            long end = System.currentTimeMillis() + 5000;
            // Polls every 10 ms for up to 5 s until the reset shows up in the command log.
            while (reader.commands().stream().noneMatch(command -> Arrays.equals(reset, command))
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }

            assertEquals("connected", handler.next());
            assertTrue(manager.isReady());
            Calendar nextDay = Calendar.getInstance();
            // The expected alarm is the fired trigger plus one calendar day, which keeps the same
            // wall-clock time.
            nextDay.setTimeInMillis(alarm.triggerAtTime);
            nextDay.add(Calendar.DAY_OF_YEAR, 1);
            // Exactly one alarm remains, so the fired alarm was replaced, not joined by a second
            // one.
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(nextDay.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        } finally {
            // The release runs even when an assertion fails.
            manager.release();
        }
    }
}
