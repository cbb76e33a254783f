/*
 * The app's Application. It hands WorkManager its configuration, so the first
 * WorkManager.getInstance (in AlarmReceiver) initialises WorkManager on demand.
 */
package com.garridex.fleetbook;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

public class FleetApp extends Application implements Configuration.Provider {
    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
