/*
 * Handles a fired reboot alarm. It reads the RebootTime from the intent's extra, rearms the same
 * alarm for the next day, and then asks LandiReader to reboot and reconnect, reporting through the
 * DeviceStatusHandler given at construction. Rearming comes before the reboot, so a reboot that
 * fails or throws does not end the daily schedule.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.data.RebootTime;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Calendar;

/**
 * Receives the reboot alarms that LandiReader.scheduleReboots sets, 5 seconds before each
 * scheduled reboot time. Each alarm is one-shot, so it is set again for the same time on the next
 * day; then the reader reboots and is reconnected.
 */
final class RebootReceiver extends BroadcastReceiver {

    private static final String TAG = "RebootReceiver";
    /**
     * A gap of more than 12 hours between the reboot time and the moment it is due means the
     * reboot belongs to the neighbouring day.
     */
    private static final long HALF_DAY_IN_MILLISECONDS = 12L * 60 * 60 * 1000;

    private final LandiReader reader;
    private final AlarmManager alarmManager;
    private final DeviceStatusHandler statusHandler;

    RebootReceiver(LandiReader reader, AlarmManager alarmManager, DeviceStatusHandler statusHandler) {
        this.reader = reader;
        this.alarmManager = alarmManager;
        this.statusHandler = statusHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RebootTime time = (RebootTime) intent.getSerializableExtra("extra_reboot_time");
        LogUtils.write(TAG, "Scheduled reboot at " + time.getHour() + ":" + time.getMinute());
        rearm(context, intent, time);
        reader.rebootAndReconnect(context, statusHandler);
    }

    /**
     * Sets the alarm again 5 seconds before the same reboot time on the next day. The reboot this
     * alarm announces is the one nearest to 5 seconds from now, which may fall on the day before or
     * after (a reboot at 00:00 is announced at 23:59:55 the day before). The intent that fired,
     * with its action, extra and request code time.hashCode(), keeps the alarm's identity, so
     * LandiReader.cancelRebootAlarms still finds it.
     */
    private void rearm(Context context, Intent intent, RebootTime time) {
        Calendar next = Calendar.getInstance();
        // The alarm fires 5 seconds early, so now plus 5 seconds is roughly when the announced
        // reboot happens.
        next.add(Calendar.SECOND, 5);
        long due = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, time.getHour());
        next.set(Calendar.MINUTE, time.getMinute());
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        // Example: a 00:00 reboot whose alarm fires at 23:59:50 gives a due time of 23:59:55.
        // Setting 00:00 on the same day lands nearly 24 hours earlier, so one day is added.
        if (next.getTimeInMillis() - due > HALF_DAY_IN_MILLISECONDS) {
            next.add(Calendar.DAY_OF_YEAR, -1);
        } else if (due - next.getTimeInMillis() > HALF_DAY_IN_MILLISECONDS) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Moves on to the next day's reboot and steps back 5 seconds. In the example above, the
        // next alarm lands at 23:59:55 the following night.
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.add(Calendar.SECOND, -5);

        // Android 12 and later require a mutability flag on every PendingIntent; FLAG_IMMUTABLE
        // satisfies that.
        PendingIntent rebootIntent = PendingIntent.getBroadcast(context, time.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        // setExactAndAllowWhileIdle exists from API 23 and lets the alarm fire in Doze; older
        // versions fall back to setExact.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), rebootIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), rebootIntent);
        }
    }
}
