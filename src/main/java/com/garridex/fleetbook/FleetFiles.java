/*
 * Keeps a JSON copy of the fleet book, its per-key delivery state and an alert inbox in a private
 * folder under the app's files directory, and runs the sweep that turns current hits into popups
 * and emails. The app pushes the book with syncFromApp, reads results with pullInbox and confirms
 * them with ackInbox, while runSweep reads all three files, delivers and writes them back. All
 * public methods are static synchronized on this class, so in one process a sync, clear or ack
 * never interleaves with a sweep's read-modify-write. Missing or unparsable files read as empty
 * JSON.
 */
package com.garridex.fleetbook;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Disk replica of the in-app fleet book.
 *
 * <h3>Files (all JSON UTF-8, all in app internal storage)</h3>
 * <ul>
 *   <li>{@code fleet.json} — the fleet book as last synced from the app, including {@code firedKeys}.</li>
 *   <li>{@code deliveries.json} — per-key delivery state {@code {key: {p:bool,e:bool,note:str}}}.</li>
 *   <li>{@code inbox.json} — alerts since the app last acknowledged the inbox.</li>
 * </ul>
 */
public final class FleetFiles {

    private FleetFiles() {}

    /**
     * Each file helper calls this, so the folder is created on first use.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "garridex");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File fleetFile(Context ctx) {
        return new File(dir(ctx), "fleet.json");
    }

    private static File deliveryFile(Context ctx) {
        return new File(dir(ctx), "deliveries.json");
    }

    private static File inboxFile(Context ctx) {
        return new File(dir(ctx), "inbox.json");
    }

    /**
     * Stores the app's fleet book. {@code firedKeys} is not overwritten: the app's keys are
     * unioned with the ones already on disk.
     */
    public static synchronized void syncFromApp(Context ctx, String fleetJson) {
        try {
            // Invalid JSON throws here and the catch below ends the sync silently, so neither file
            // is written.
            JSONObject in = new JSONObject(fleetJson);
            JSONObject cur = readObject(fleetFile(ctx));
            JSONArray mine = in.optJSONArray("firedKeys");
            JSONArray disk = cur.optJSONArray("firedKeys");
            // The disk keys go in first, so their order is kept, the app's new keys are appended,
            // duplicates and empty strings are dropped, and the newest 2000 are kept.
            in.put("firedKeys", union(disk, mine));
            write(fleetFile(ctx), in.toString());

            // Any key the app has fired is a key this side should not re-deliver either.
            JSONObject dlv = readObject(deliveryFile(ctx));
            // Seeding p and e as true makes runSweep treat both channels as done for these keys.
            // An existing entry is left untouched, so its note and flags survive.
            if (mine != null) {
                for (int i = 0; i < mine.length(); i++) {
                    String k = mine.optString(i, "");
                    if (!k.isEmpty() && !dlv.has(k)) {
                        JSONObject d = new JSONObject();
                        d.put("p", true); d.put("e", true);
                        dlv.put(k, d);
                    }
                }
            }
            write(deliveryFile(ctx), dlv.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Empties firedKeys and resets the delivery state and the inbox, so every current hit is
     * delivered again on the next sweep.
     */
    public static synchronized void clearFired(Context ctx) {
        try {
            JSONObject cur = readObject(fleetFile(ctx));
            cur.put("firedKeys", new JSONArray());
            write(fleetFile(ctx), cur.toString());
            write(deliveryFile(ctx), "{}");
            write(inboxFile(ctx), "[]");
        } catch (Exception e) {
            // Runs if the fleet update fails partway, so deliveries and inbox are still reset.
            write(deliveryFile(ctx), "{}");
            write(inboxFile(ctx), "[]");
        }
    }

    /** What the fleet book looks like right now (or an empty object if first run). */
    public static synchronized JSONObject readFleet(Context ctx) {
        return readObject(fleetFile(ctx));
    }

    /**
     * Returns the stored alerts and fired keys as a JSON object. The disk copy is not cleared
     * here; that happens in {@link #ackInbox}.
     */
    public static synchronized String pullInbox(Context ctx) {
        // Both reads fall back to empty values, so a first run yields alerts [] and keys [].
        JSONArray box = readArray(inboxFile(ctx));
        JSONObject fleet = readObject(fleetFile(ctx));
        JSONObject out = new JSONObject();
        try {
            out.put("alerts", box);
            out.put("keys", fleet.optJSONArray("firedKeys") == null
                            ? new JSONArray() : fleet.optJSONArray("firedKeys"));
        } catch (Exception e) {
            // Hand-written empty result so callers always get both fields.
            return "{\"alerts\":[],\"keys\":[]}";
        }
        return out.toString();
    }

    /**
     * Only the inbox is cleared. Delivery state and fired keys stay, so acknowledged alerts are
     * not sent again.
     */
    public static synchronized void ackInbox(Context ctx) {
        write(inboxFile(ctx), "[]");
    }

    /**
     * The sweep itself: delivers popups and emails for the current hits and records the
     * outcome in the delivery state, the fired keys and the inbox.
     */
    public static synchronized void runSweep(Context ctx) {
        JSONObject fleet = readObject(fleetFile(ctx));
        // An empty object means the file is missing, empty or unparsable.
        if (fleet.length() == 0) return; // nothing synced yet.

        JSONObject settings = fleet.optJSONObject("settings");
        // A missing address becomes an empty string. Mailer rejects that, so each wanted email is
        // recorded as failed with its note and retried on later sweeps.
        String email = settings == null ? "" : settings.optString("email", "").trim();
        JSONObject deliveries = readObject(deliveryFile(ctx));
        JSONArray firedOld = fleet.optJSONArray("firedKeys");
        if (firedOld == null) firedOld = new JSONArray();

        LinkedHashSet<String> fired = new LinkedHashSet<>();
        // The set keeps the stored order and ignores keys that are already present.
        for (int i = 0; i < firedOld.length(); i++) fired.add(firedOld.optString(i));

        // Per-sweep limits on popups and emails.
        final int POPUP_CAP = 24, EMAIL_CAP = 12;
        int popups = 0, emails = 0;
        JSONArray inboxArr = readArray(inboxFile(ctx));

        for (Engine.Hit h : Engine.collect(fleet, Engine.todayISO())) {
            JSONObject d = deliveries.optJSONObject(h.key);
            if (d == null) d = new JSONObject();
            // A channel counts as done when it was already delivered or the hit does not want it.
            // Example: wantPopup false gives pDone true and pState "skipped".
            boolean pDone = d.optBoolean("p", false) || !h.wantPopup;
            boolean eDone = d.optBoolean("e", false) || !h.wantEmail;
            String eNote = d.optString("note", "");
            // A stored entry with both channels done was reported before, so it stays out of the
            // inbox and an acknowledged alert does not come back.
            boolean reported = deliveries.has(h.key) && pDone && eDone;

            // ── Popup ─────────────────────────────────────────────────────────────────────────
            String pState = h.wantPopup ? "sent" : "skipped";
            if (h.wantPopup && !pDone) {
                // Once the cap is reached, Notifier.show is not called at all.
                if (popups < POPUP_CAP && Notifier.show(ctx, h.title, h.body, h.key)) {
                    pDone = true; popups++;
                } else if (popups >= POPUP_CAP) {
                    // Over the popup limit pDone stays false, so the popup waits for the next sweep.
                    pState = "failed";
                } else {
                    // pDone stays false, so the key is not added to the fired keys and the popup
                    // is tried again next sweep.
                    pState = "failed";
                }
            }

            // ── Email ────────────────────────────────────────────────────────────────────────
            String eState = h.wantEmail ? "sent" : "skipped";
            if (h.wantEmail && !eDone) {
                // The cap counts attempts, not successes. After 12 sends, successful or not, later
                // emails get the waiting note, eDone stays false and they are retried next sweep.
                if (emails >= EMAIL_CAP) {
                    eState = "failed"; eNote = "Waiting for the next check — too many messages in one morning.";
                } else {
                    Mailer.Result r = Mailer.send(email, h.title, h.body + "\n\n— FleetWatch fleet book");
                    emails++;
                    eNote = r.note;
                    if (r.ok) { eDone = true; eState = "sent"; } else { eState = "failed"; }
                }
            }

            // Record state. Only keys whose popup is done go into firedKeys.
            try {
                // d is the stored entry or a new one, so any other fields in it are kept.
                d.put("p", pDone); d.put("e", eDone); d.put("note", eNote);
                deliveries.put(h.key, d);
                if (pDone) fired.add(h.key);
                if (!reported) upsertInbox(inboxArr, h, pState, eState, eNote);
            } catch (Exception ignored) {}
        }

        // ── Persist ──────────────────────────────────────────────────────────────────────────
        JSONArray firedOut = new JSONArray();
        // Fired keys are written in set order, skipping empty ones, and the newest 2000 are kept.
        for (String k : fired) {
            if (k == null || k.isEmpty()) continue;
            firedOut.put(k);
        }
        while (firedOut.length() > 2000) firedOut.remove(0);
        try { fleet.put("firedKeys", firedOut); } catch (Exception ignored) {}
        write(fleetFile(ctx), fleet.toString());
        write(deliveryFile(ctx), deliveries.toString());
        // Keep at most 200 inbox entries, dropping the oldest.
        while (inboxArr.length() > 200) inboxArr.remove(inboxArr.length() - 1);
        write(inboxFile(ctx), inboxArr.toString());
    }

    /**
     * Builds a fresh record for the hit. If the inbox already has that key, the record replaces it
     * at the same position with a new timestamp and read set to false. Otherwise it is put first.
     * The caller's array is changed in place.
     */
    private static void upsertInbox(JSONArray arr, Engine.Hit h,
                                    String pState, String eState, String eNote) throws Exception {
        JSONObject rec = new JSONObject();
        // The id comes from the key's hash, so the same key always gets the same id.
        rec.put("id", "al-" + Integer.toHexString(h.key.hashCode()));
        rec.put("key", h.key);
        rec.put("at", Instant.now().toString());
        rec.put("ruleId", h.ruleId);
        rec.put("ruleName", h.ruleName);
        rec.put("stage", h.stage);
        rec.put("unit", h.unit);
        rec.put("item", h.item);
        rec.put("title", h.title);
        rec.put("body", h.body);
        // JSONObject.NULL keeps the dueDate field present with a JSON null instead of leaving it
        // out.
        if (h.dueDate == null) rec.put("dueDate", JSONObject.NULL);
        else rec.put("dueDate", h.dueDate);
        rec.put("popup", pState);
        rec.put("email", eState);
        rec.put("emailNote", eNote);
        rec.put("read", false);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e != null && h.key.equals(e.optString("key"))) {
                arr.put(i, rec);
                return;
            }
        }
        // Newest first.
        JSONArray nu = new JSONArray();
        nu.put(rec);
        for (int i = 0; i < arr.length(); i++) nu.put(arr.get(i));
        while (arr.length() > 0) arr.remove(0);
        for (int i = 0; i < nu.length(); i++) arr.put(nu.get(i));
    }

    // ── Small file plumbing ───────────────────────────────────────────────────────────────────

    private static JSONArray union(JSONArray a, JSONArray b) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        addAll(s, a); addAll(s, b);
        JSONArray out = new JSONArray();
        for (String x : s) out.put(x);
        while (out.length() > 2000) out.remove(0);
        return out;
    }

    private static void addAll(LinkedHashSet<String> s, JSONArray a) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            String x = a.optString(i, "");
            if (!x.isEmpty()) s.add(x);
        }
    }

    /**
     * readText returns "" for a missing file, and parsing "" throws, so a missing file reads as an
     * empty object just like a corrupt one.
     */
    private static JSONObject readObject(File f) {
        try { return new JSONObject(readText(f)); } catch (Exception e) { return new JSONObject(); }
    }

    private static JSONArray readArray(File f) {
        try { return new JSONArray(readText(f)); } catch (Exception e) { return new JSONArray(); }
    }

    private static String readText(File f) throws Exception {
        if (!f.exists()) return "";
        FileInputStream in = new FileInputStream(f);
        try {
            // Reads exactly the file's current length in bytes, stopping early at end of stream,
            // and decodes only the bytes actually read.
            int n = (int) f.length();
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r < 0) break;
                off += r;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Writes the text as UTF-8, ignoring any I/O error. */
    private static void write(File f, String s) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }
}
