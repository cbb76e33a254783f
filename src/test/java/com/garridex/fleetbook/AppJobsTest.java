package com.garridex.fleetbook;

import static com.garridex.fleetbook.FleetStart.alarms;
import static com.garridex.fleetbook.FleetStart.boot;
import static com.garridex.fleetbook.FleetStart.fireAlarmAndWaitForSweep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Boot, alarm and sweep through the app's manifest, as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

    /** Robolectric gives each test a new Application but keeps static fields, so the WorkManager
     *  that a test started on demand would otherwise run the next test's work on its Application. */
    @After public void forgetWorkManager() throws Exception {
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private JSONObject inboxEntry() throws Exception {
        JSONArray alerts = new JSONObject(FleetFiles.pullInbox(app)).getJSONArray("alerts");
        assertEquals(1, alerts.length());
        return alerts.getJSONObject(0);
    }

    @Test public void bootBooksAnAlarmForAlarmReceiver() {
        boot(app);
        ScheduledAlarm next = alarms(app).peekNextScheduledAlarm();
        assertNotNull(next);
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertTrue(next.triggerAtTime <= System.currentTimeMillis() + Scheduler.SOON_MILLIS);
    }

    @Test public void firedAlarmQueuesTheSweepAndBooksTheNextCheck() throws Exception {
        boot(app);
        fireAlarmAndWaitForSweep(app);
        assertEquals(1, FleetStart.sweeps(app).size());
        ScheduledAlarm next = alarms(app).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.triggerAtTime);
        assertEquals(Scheduler.CHECK_HOUR, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        assertEquals(1, alarms(app).getScheduledAlarms().size());
    }

    @Test public void sweepPostsThePopupOnceAndWritesTheInbox() throws Exception {
        boot(app);
        FleetFiles.syncFromApp(app, FleetFilesTest.book());
        fireAlarmAndWaitForSweep(app);

        assertEquals(1, notes.size());
        Notification n = notes.getAllNotifications().get(0);
        assertEquals("T12 · Registration", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("T12 Registration is due today.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONObject entry = inboxEntry();
        assertEquals("due", entry.getString("stage"));
        assertEquals("sent", entry.getString("popup"));

        app.getSystemService(NotificationManager.class).cancelAll();
        fireAlarmAndWaitForSweep(app);
        assertEquals(0, notes.size());
    }

    @Test public void popupRefusedWhileNotificationsAreOffIsPostedLater() throws Exception {
        boot(app);
        FleetFiles.syncFromApp(app, FleetFilesTest.book());
        notes.setNotificationsEnabled(false);
        fireAlarmAndWaitForSweep(app);
        assertEquals(0, notes.size());
        assertEquals("failed", inboxEntry().getString("popup"));
        assertEquals(0, new JSONObject(FleetFiles.pullInbox(app)).getJSONArray("keys").length());

        notes.setNotificationsEnabled(true);
        fireAlarmAndWaitForSweep(app);
        assertEquals(1, notes.size());
        assertEquals("sent", inboxEntry().getString("popup"));
        assertEquals(1, new JSONObject(FleetFiles.pullInbox(app)).getJSONArray("keys").length());
    }
}
