/*
 * On a boot broadcast, calls Scheduler.ensure and then Scheduler.scheduleSoon, in that order.
 */
package com.garridex.fleetbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-establishes the schedule and re-books the next alarm on boot. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Scheduler.ensure(ctx);
        Scheduler.scheduleSoon(ctx);
    }
}
