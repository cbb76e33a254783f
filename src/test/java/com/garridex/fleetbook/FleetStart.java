/*
 * The start (see README): runs the app under Robolectric, which stands in for Android, with the
 * mail relay from stubs/. It does the host's part (boot broadcast, firing the booked alarm) and the
 * in-app book's call (syncFromApp with the file named by -Dbook), then prints what came out.
 * It is not part of the plain test run.
 */
package com.garridex.fleetbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import relay.MailRelay;

@RunWith(RobolectricTestRunner.class)
public class FleetStart {

    @Test public void start() throws Exception {
        Path mail = Path.of("target", "relay-mail.txt");
        Files.deleteIfExists(mail);
        HttpServer relay = MailRelay.start(0, mail);
        System.setProperty("garridex.mailRelay", MailRelay.base(relay));
        try {
            Context app = RuntimeEnvironment.getApplication();
            boot(app);
            FleetFiles.syncFromApp(app, Files.readString(Path.of(System.getProperty("book", "book.json"))));
            fireAlarmAndWaitForSweep(app);

            System.out.println("== Notifications posted");
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n  "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            System.out.println("== Messages the relay kept (" + mail + ")");
            System.out.println(Files.exists(mail) ? Files.readString(mail) : "(none)");
            System.out.println("== FleetFiles.pullInbox\n" + FleetFiles.pullInbox(app));
        } finally {
            relay.stop(0);
            System.clearProperty("garridex.mailRelay");
        }
    }

    /** Android's part at boot: the BOOT_COMPLETED broadcast, delivered to the manifest's receivers. */
    static void boot(Context app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowAlarmManager alarms(Context app) {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Fires the booked alarm as Android does when it is due, then waits for the sweep it queued. */
    static void fireAlarmAndWaitForSweep(Context app) throws Exception {
        List<UUID> before = sweeps(app).stream().map(WorkInfo::getId).collect(Collectors.toList());
        ShadowAlarmManager alarms = alarms(app);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (int tries = 0; tries < 300; tries++) {
            List<WorkInfo> infos = sweeps(app);
            if (infos.stream().anyMatch(i -> !before.contains(i.getId()))
                    && infos.stream().allMatch(i -> i.getState().isFinished())) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the sweep queued by the alarm did not finish");
    }

    static List<WorkInfo> sweeps(Context app) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("garridex-alarm").get();
    }
}
