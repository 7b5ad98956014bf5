/*
 * Checks the reboot schedule of a connected reader set two ways: by scheduleReboots on the
 * configuration manager, and by the schedule_reboots key of the JSON initialize. Each check
 * compares getScheduledReboots with the times given. alarmedReboots turns the alarms set in the
 * shadowed AlarmManager back into sorted "HH:MM" reboot times, so a test sees both the kept list
 * and the alarms that are set.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.RebootTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reboots scheduled for a connected reader: by scheduleReboots, and by the JSON initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRebootsEndToEndTest {

    /**
     * The reboot times the set alarms stand for, sorted, as "HH:MM": each alarm goes off within the
     * next day, 5 s before its reboot.
     */
    private static List<String> alarmedReboots(ReaderSession session) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE));
        List<String> reboots = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Every alarm must be in the future and at most one day ahead, so each time maps to
            // its next occurrence.
            long ahead = alarm.triggerAtTime - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= TimeUnit.DAYS.toMillis(1));
            Calendar reboot = Calendar.getInstance();
            // Adding the 5 s back gives the reboot itself, which must fall on a whole minute. For
            // example, an alarm at 02:29:55 stands for 02:30.
            reboot.setTimeInMillis(alarm.triggerAtTime + 5000);
            assertEquals(0, reboot.get(Calendar.SECOND));
            reboots.add(String.format("%02d:%02d", reboot.get(Calendar.HOUR_OF_DAY), reboot.get(Calendar.MINUTE)));
        }
        // Sorting makes the comparison independent of the order the alarms were set.
        Collections.sort(reboots);
        return reboots;
    }

    @Test
    public void eachRebootGetsAnAlarmAndANewScheduleReplacesTheOldOne() throws Exception {
        ReaderSession session = ReaderSession.overBluetooth(DeviceType.RP45BT);
        try {
            ConfigurationManager configuration = session.manager.getConfigurationManager();
            RebootTime early = new RebootTime(2, 30);
            RebootTime late = new RebootTime(23, 5);
            configuration.scheduleReboots(Arrays.asList(early, late));
            assertEquals(Arrays.asList(early, late), configuration.getScheduledReboots());
            // Two times give exactly two alarms, one each.
            assertEquals(Arrays.asList("02:30", "23:05"), alarmedReboots(session));

            RebootTime noon = new RebootTime(12, 0);
            configuration.scheduleReboots(Collections.singletonList(noon));
            assertEquals(Collections.singletonList(noon), configuration.getScheduledReboots());
            // Only 12:00 remains, so the new schedule cancelled the alarms of the old one.
            assertEquals(Collections.singletonList("12:00"), alarmedReboots(session));

            // The schedule handed back is the schedule kept.
            configuration.scheduleReboots(configuration.getScheduledReboots());
            // Scheduling the kept list again leaves one alarm, not a duplicate.
            assertEquals(Collections.singletonList("12:00"), alarmedReboots(session));
        } finally {
            session.release();
        }
    }

    @Test
    public void theJsonInitializeSchedulesItsTimesOrFourOClock() throws Exception {
        ReaderSession session = ReaderSession.overUsb(DeviceType.RP45USB);
        try {
            ConfigurationManager configuration = session.manager.getConfigurationManager();
            // Times with stray spaces, " 2:30" and "23:05 ", must parse to 2:30 and 23:05.
            session.manager.initialize(session.app, false, 30, "{\"schedule_reboots\": [\" 2:30\", \"23:05 \"]}", session);
            assertEquals("connected", session.nextStatus());
            assertEquals(Arrays.asList(new RebootTime(2, 30), new RebootTime(23, 5)), configuration.getScheduledReboots());

            // JSON without schedule_reboots falls back to one reboot at 4:00, which replaces the
            // earlier times and gets its own alarm.
            session.manager.initialize(session.app, false, 30, "{}", session);
            assertEquals("connected", session.nextStatus());
            assertEquals(Collections.singletonList(new RebootTime(4, 0)), configuration.getScheduledReboots());
            assertEquals(Collections.singletonList("04:00"), alarmedReboots(session));
        } finally {
            session.release();
        }
    }
}
