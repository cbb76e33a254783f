/*
 * Books the alarm chain that drives the sweeps. Every booking goes through AlarmManager with the
 * same broadcast PendingIntent to AlarmReceiver, so a new booking replaces the pending one and at
 * most one alarm is ever waiting.
 */
package com.garridex.fleetbook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/** ensure keeps a check booked, scheduleSoon books one shortly, scheduleNextAlarm the next morning's. */
public final class Scheduler {

    /** The morning hour, local time, of the regular check. */
    static final int CHECK_HOUR = 7;
    static final long SOON_MILLIS = 60_000L;

    private Scheduler() {}

    /** Books the next morning check unless an alarm is already booked, so calling it again books nothing. */
    public static void ensure(Context ctx) {
        if (alarmIntent(ctx, PendingIntent.FLAG_NO_CREATE) == null) scheduleNextAlarm(ctx);
    }

    /** Books a check a short time from now. */
    public static void scheduleSoon(Context ctx) {
        book(ctx, System.currentTimeMillis() + SOON_MILLIS);
    }

    /** Books the next regular check: the next CHECK_HOUR o'clock that is still ahead. */
    public static void scheduleNextAlarm(Context ctx) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, CHECK_HOUR);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
        book(ctx, c.getTimeInMillis());
    }

    private static void book(Context ctx, long at) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent pi = alarmIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT);
        // Exact alarms need the user's grant from Android 12 on; without it the check may run late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    private static PendingIntent alarmIntent(Context ctx, int flags) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        return PendingIntent.getBroadcast(ctx, 0, i, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
