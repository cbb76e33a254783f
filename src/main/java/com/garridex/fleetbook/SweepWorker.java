/*
 * The WorkManager job that AlarmReceiver queues: one sweep of the fleet book on the application
 * context.
 */
package com.garridex.fleetbook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Runs FleetFiles.runSweep off the main thread. */
public class SweepWorker extends Worker {

    public SweepWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull @Override public Result doWork() {
        FleetFiles.runSweep(getApplicationContext());
        return Result.success();
    }
}
