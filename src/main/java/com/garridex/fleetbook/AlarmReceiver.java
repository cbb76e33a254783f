/*
 * On each alarm broadcast, enqueues one SweepWorker run under a fixed unique name, then asks
 * Scheduler to book the following alarm.
 */
package com.garridex.fleetbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/** Does nothing itself except enqueue the sweep and re-book the next alarm,
 *  which keeps the receiver off any heavy work. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SweepWorker.class).build();
        // REPLACE swaps out any still-pending sweep under the same name, so back-to-back alarms
        // leave one queued run.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                "garridex-alarm", ExistingWorkPolicy.REPLACE, work);
        Scheduler.scheduleNextAlarm(ctx);
    }
}
