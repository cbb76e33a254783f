package com.garridex.fleetbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Sync, inbox and reset: the app's calls into FleetFiles around a sweep. */
@RunWith(RobolectricTestRunner.class)
public class FleetFilesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

    /** A registration due today, watched by an enabled popup rule, with the app's fired keys. */
    static String book(String... firedKeys) {
        return "{\"vehicles\":[{\"id\":\"v1\",\"unit\":\"T12\"}],"
                + "\"inspections\":[{\"id\":\"i1\",\"vehicleId\":\"v1\",\"type\":\"registration\","
                + "\"performedOn\":\"" + Engine.todayISO() + "\",\"validMonths\":0}],"
                + "\"rules\":[{\"id\":\"r1\",\"enabled\":true,\"onDue\":true,\"popup\":true}],"
                + "\"settings\":{\"popups\":true},\"firedKeys\":" + new JSONArray(List.of(firedKeys)) + "}";
    }

    private static final String KEY = "r1|i1|due|" + Engine.todayISO();

    private JSONObject inbox() throws Exception {
        return new JSONObject(FleetFiles.pullInbox(app));
    }

    @Test public void syncUnionsFiredKeysAndTheSweepSkipsThem() throws Exception {
        FleetFiles.syncFromApp(app, book("a"));
        FleetFiles.syncFromApp(app, book("b", KEY, "a"));
        assertEquals(new JSONArray(List.of("a", "b", KEY)).toString(),
                FleetFiles.readFleet(app).getJSONArray("firedKeys").toString());
        FleetFiles.runSweep(app);
        assertEquals(0, notes.size());
    }

    @Test public void invalidJsonLeavesBothFiles() throws Exception {
        FleetFiles.syncFromApp(app, book(KEY));
        File fleet = new File(app.getFilesDir(), "garridex/fleet.json");
        File deliveries = new File(app.getFilesDir(), "garridex/deliveries.json");
        String before = Files.readString(fleet.toPath()) + Files.readString(deliveries.toPath());
        FleetFiles.syncFromApp(app, "{\"vehicles\":[");
        assertEquals(before, Files.readString(fleet.toPath()) + Files.readString(deliveries.toPath()));
    }

    @Test public void ackEmptiesTheInboxAndKeepsTheKeys() throws Exception {
        assertEquals("{\"alerts\":[],\"keys\":[]}", FleetFiles.pullInbox(app));
        FleetFiles.syncFromApp(app, book());
        FleetFiles.runSweep(app);
        assertEquals(KEY, inbox().getJSONArray("alerts").getJSONObject(0).getString("key"));
        FleetFiles.ackInbox(app);
        assertEquals(0, inbox().getJSONArray("alerts").length());
        assertEquals(KEY, inbox().getJSONArray("keys").getString(0));
        FleetFiles.runSweep(app);
        assertEquals(0, inbox().getJSONArray("alerts").length());
    }

    @Test public void fullFiredKeysKeepTheNewest() throws Exception {
        String[] old = new String[2000];
        for (int i = 0; i < old.length; i++) old[i] = "k" + i;
        FleetFiles.syncFromApp(app, book(old));
        FleetFiles.runSweep(app);
        JSONArray keys = inbox().getJSONArray("keys");
        assertEquals(2000, keys.length());
        assertEquals(KEY, keys.getString(1999));
        FleetFiles.syncFromApp(app, book("new"));
        assertEquals("new", inbox().getJSONArray("keys").getString(1999));
    }

    @Test public void clearFiredDeliversTheCurrentHitsAgain() throws Exception {
        FleetFiles.syncFromApp(app, book(KEY));
        FleetFiles.clearFired(app);
        assertEquals(0, inbox().getJSONArray("keys").length());
        FleetFiles.runSweep(app);
        assertEquals(1, notes.size());
        assertEquals(KEY, inbox().getJSONArray("keys").getString(0));
    }
}
