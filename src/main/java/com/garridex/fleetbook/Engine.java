/*
 * Turns a fleet JSON object plus today's ISO date into a list of alert hits, using static helpers
 * and no shared state. collect first builds watches from the newest inspection per vehicle, type
 * and label and the newest service per vehicle and name, computing days and miles remaining. It
 * then crosses every enabled rule with every watch. applies filters by kind and vehicle, stage
 * picks overdue, due or nearing, and dedupKey builds the key. stagePhrase and formatPretty fill
 * the message template.
 */
package com.garridex.fleetbook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The maintenance engine in pure Java. Given the fleet + rules, it computes
 *  which alerts should fire right now. Dates are ISO strings (yyyy-MM-dd);
 *  day-math is done at local midnight. */
public final class Engine {

    private Engine() {}

    /** One alert to surface, identified by `key`. */
    public static final class Hit {
        /**
         * key comes from dedupKey, so equal keys mean the same rule, item, stage and due stamp.
         */
        public String key, ruleId, ruleName;
        public String stage;          // "nearing" | "due" | "overdue"
        public String unit;
        public String item;
        public String dueDate;        // nullable
        public String title;
        public String body;
        /**
         * Both flags are already ANDed with the global settings, and a hit is only built when at
         * least one is true.
         */
        public boolean wantPopup, wantEmail;
    }

    /**
     * One tracked item. Inspections always carry a due date and day count. Services carry a date
     * trigger, a mileage trigger or both.
     */
    private static final class Watch {
        String id, vehicleId, unit, kind, label;
        String dueDate;               // nullable
        Integer daysRemaining;        // nullable
        Integer milesRemaining;       // nullable
    }

    /**
     * Rules form the outer loop and watches the inner one, so hits come out grouped by rule order.
     */
    public static List<Hit> collect(JSONObject fleet, String todayISO) {
        List<Hit> hits = new ArrayList<>();
        JSONArray vehicles = fleet.optJSONArray("vehicles");
        JSONArray inspections = fleet.optJSONArray("inspections");
        JSONArray services = fleet.optJSONArray("services");
        JSONArray rules = fleet.optJSONArray("rules");
        JSONObject settings = fleet.optJSONObject("settings");
        // vehicles and rules are required and give an empty list when absent. The other sections
        // default to empty.
        if (vehicles == null || rules == null) return hits;
        if (inspections == null) inspections = new JSONArray();
        if (services == null) services = new JSONArray();
        if (settings == null) settings = new JSONObject();

        boolean popupsOn = settings.optBoolean("popups", false);
        boolean autoEmail = settings.optBoolean("autoEmail", false);
        String recipient = settings.optString("email", "").trim();
        boolean emailable = recipient.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

        Map<String, JSONObject> vById = new LinkedHashMap<>();
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject v = vehicles.optJSONObject(i);
            // A repeated vehicle id keeps the later object. A missing id maps to the empty string.
            if (v != null) vById.put(v.optString("id"), v);
        }

        // Build the watch list: latest inspection per vehicle+type; recurring
        // non-inspection services per vehicle+name.
        List<Watch> watches = new ArrayList<>();
        for (JSONObject i : newest(inspections, true)) {
            JSONObject v = vById.get(i.optString("vehicleId"));
            // Entries pointing at unknown vehicles are dropped here and in the service loop.
            if (v == null) continue;
            // validMonths defaults to 0, which makes the inspection due on its performedOn day
            // itself.
            String due = addMonths(i.optString("performedOn"), i.optInt("validMonths", 0));
            Watch w = new Watch();
            w.id = i.optString("id");
            w.vehicleId = v.optString("id");
            w.unit = v.optString("unit");
            w.kind = i.optString("type", "other");
            w.label = inspectionName(i);
            w.dueDate = due;
            w.daysRemaining = daysBetween(todayISO, due);
            watches.add(w);
        }
        for (JSONObject s : newest(services, false)) {
            JSONObject v = vById.get(s.optString("vehicleId"));
            if (v == null) continue;
            Integer months = optInteger(s, "intervalMonths");
            // A missing or zero intervalMonths means there is no date trigger.
            String due = (months != null && months != 0) ? addMonths(s.optString("lastDate"), months) : null;
            Integer miSince = optInteger(s, "intervalMiles");
            Integer lastMi = optInteger(s, "lastMiles");
            Integer odo = optInteger(v, "odometer");
            // Example: lastMiles 40,000 plus intervalMiles 5,000 minus odometer 44,200 gives 800
            // miles left. A negative value means past due.
            Integer milesRem = (miSince != null && lastMi != null && odo != null) ? lastMi + miSince - odo : null;
            if (due == null && milesRem == null) continue;            // no trigger
            Watch w = new Watch();
            w.id = s.optString("id");
            w.vehicleId = v.optString("id");
            w.unit = v.optString("unit");
            w.kind = "service";
            w.label = s.optString("name", "Service");
            w.dueDate = due;
            w.daysRemaining = (due != null) ? Integer.valueOf(daysBetween(todayISO, due)) : null;
            w.milesRemaining = milesRem;
            watches.add(w);
        }

        for (int r = 0; r < rules.length(); r++) {
            JSONObject rule = rules.optJSONObject(r);
            // A rule without "enabled" counts as disabled.
            if (rule == null || !rule.optBoolean("enabled", false)) continue;
            for (Watch w : watches) {
                if (!applies(rule, w)) continue;
                String stage = stage(w, rule);
                if (stage == null) continue;
                boolean wantPopup = rule.optBoolean("popup", false) && popupsOn;
                // Email needs three things at once: the rule flag, the global autoEmail setting
                // and a well-shaped recipient.
                boolean wantEmail = rule.optBoolean("email", false) && autoEmail && emailable;
                if (!wantPopup && !wantEmail) continue;

                Hit hit = new Hit();
                hit.key = dedupKey(rule, w, stage, todayISO);
                hit.ruleId = rule.optString("id");
                hit.ruleName = rule.optString("name", "Alert");
                hit.stage = stage;
                hit.unit = w.unit;
                hit.item = w.label;
                hit.dueDate = w.dueDate;
                hit.wantPopup = wantPopup;
                hit.wantEmail = wantEmail;
                String dueTxt = w.dueDate != null ? formatPretty(w.dueDate) : "by mileage";
                // Placeholders are replaced literally. With the default template, unit T12, item
                // Registration and 3 days left, the result is "T12 Registration is due in 3 days."
                hit.body = rule.optString("message", "{unit} {item} is {stage}.")
                        .replace("{unit}", safe(w.unit))
                        .replace("{item}", safe(w.label))
                        .replace("{stage}", stagePhrase(w, stage))
                        .replace("{due}", dueTxt)
                        .replace("{rule}", safe(hit.ruleName));
                hit.title = safe(w.unit) + " · " + safe(w.label);
                hits.add(hit);
            }
        }
        return hits;
    }

    /* ---------- engine internals ---------- */

    private static boolean applies(JSONObject rule, Watch w) {
        // An empty rule vehicleId scopes the rule to every vehicle.
        if (!watches(rule.optString("watches", "any"), w.kind)) return false;
        String scopeV = rule.optString("vehicleId", "");
        return scopeV.isEmpty() || scopeV.equals(w.vehicleId);
    }

    private static boolean watches(String ruleKind, String itemKind) {
        if ("any".equals(ruleKind)) return true;
        // "papers" matches only registration and insurance. Every other kind must match exactly,
        // and services carry the kind "service".
        if ("papers".equals(ruleKind)) return "registration".equals(itemKind) || "insurance".equals(itemKind);
        return ruleKind.equals(itemKind);
    }

    /**
     * Precedence is overdue, then due, then nearing. If either measure is negative the result is
     * overdue, or null when pastDue is off; it never falls back to a lower stage. Example: 10 days
     * left but -200 miles gives overdue.
     */
    private static String stage(Watch w, JSONObject rule) {
        boolean dayOverdue = w.daysRemaining != null && w.daysRemaining < 0;
        boolean milesOverdue = w.milesRemaining != null && w.milesRemaining < 0;
        if (dayOverdue || milesOverdue) {
            return rule.optBoolean("pastDue", false) ? "overdue" : null;
        }
        boolean dayDue = w.daysRemaining != null && w.daysRemaining == 0;
        boolean milesDue = w.milesRemaining != null && w.milesRemaining == 0;
        if (dayDue || milesDue) {
            return rule.optBoolean("onDue", false) ? "due" : null;
        }
        // nearingDays defaults to 30 and milesWithin to 1000. Either window alone is enough for
        // "nearing".
        boolean nearing = rule.optBoolean("nearing", false) && w.daysRemaining != null
                && w.daysRemaining > 0 && w.daysRemaining <= rule.optInt("nearingDays", 30);
        boolean mileNear = rule.optBoolean("milesWarn", false) && w.milesRemaining != null
                && w.milesRemaining > 0 && w.milesRemaining <= rule.optInt("milesWithin", 1000);
        return (nearing || mileNear) ? "nearing" : null;
    }

    /**
     * For overdue, days are preferred over miles. For nearing, miles are shown only when there is
     * no day count or it is above 45. So 800 miles with 60 days reads "due in 800 miles", while
     * 800 miles with 20 days reads "due in 20 days".
     */
    private static String stagePhrase(Watch w, String stage) {
        if ("overdue".equals(stage)) {
            if (w.daysRemaining != null && w.daysRemaining < 0) {
                int d = Math.abs(w.daysRemaining);
                return d == 1 ? "1 day past due" : d + " days past due";
            }
            if (w.milesRemaining != null && w.milesRemaining < 0) {
                return formatNumber(Math.abs(w.milesRemaining)) + " miles past due";
            }
            return "past due";
        }
        if ("due".equals(stage)) {
            if (w.daysRemaining != null && w.daysRemaining == 0) return "due today";
            if (w.milesRemaining != null && w.milesRemaining == 0) return "due now by mileage";
            return "due today";
        }
        if (w.milesRemaining != null && w.milesRemaining > 0
                && (w.daysRemaining == null || w.daysRemaining > 45)) {
            return "due in " + formatNumber(w.milesRemaining) + " miles";
        }
        if (w.daysRemaining != null && w.daysRemaining > 0) {
            return w.daysRemaining == 1 ? "due in 1 day" : "due in " + w.daysRemaining + " days";
        }
        return "coming due";
    }

    /** Stable key for an alert. Overdue alerts also bucket by pastDueEveryDays,
     *  so their key changes on that cadence. */
    private static String dedupKey(JSONObject rule, Watch w, String stage, String todayISO) {
        // The stamp is the due date when there is one. Otherwise it is "m" plus miles remaining,
        // so a mileage-only key changes as the odometer moves. With no data it is "mx".
        String stamp = (w.dueDate != null) ? w.dueDate :
                ("m" + (w.milesRemaining != null ? w.milesRemaining : "x"));
        String base = rule.optString("id") + "|" + w.id + "|" + stage + "|" + stamp;
        if ("overdue".equals(stage)) {
            // every is clamped to at least 1, which guards against zero or negative settings. With
            // every set to 7, day indexes 700 to 706 share bucket 100, so the key changes and the
            // alert can fire again weekly.
            int every = Math.max(1, rule.optInt("pastDueEveryDays", 1));
            long bucket = Math.floorDiv(dayIndex(todayISO), every);
            return rule.optString("id") + "|" + w.id + "|overdue|" + stamp + "|" + bucket;
        }
        return base;
    }

    /* ---------- latest-entry helpers ---------- */

    private static List<JSONObject> newest(JSONArray arr, boolean inspections) {
        // Keeps, per group key, the entry with the greatest date string. Zero-padded ISO dates
        // compare chronologically as text. On a tie, or when the later date is empty, the first
        // entry seen stays. LinkedHashMap preserves first-seen group order.
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            String key;
            String date;
            if (inspections) {
                String type = e.optString("type", "other");
                // Only "other" inspections are split by label, trimmed and lowercased, so "Brake
                // Test" and " brake test" share a group.
                String label = "other".equals(type) ? e.optString("label", "").trim().toLowerCase(Locale.US) : "";
                key = e.optString("vehicleId") + "|" + type + "|" + label;
                date = e.optString("performedOn");
            } else {
                // Service names are grouped case-insensitively after trimming.
                key = e.optString("vehicleId") + "|" + e.optString("name", "").trim().toLowerCase(Locale.US);
                date = e.optString("lastDate");
            }
            JSONObject prev = latest.get(key);
            String prevDate = prev == null ? "" : (inspections ? prev.optString("performedOn") : prev.optString("lastDate"));
            if (prev == null || date.compareTo(prevDate) > 0) latest.put(key, e);
        }
        return new ArrayList<>(latest.values());
    }

    private static String inspectionName(JSONObject i) {
        String type = i.optString("type", "other");
        if ("other".equals(type)) {
            String label = i.optString("label", "").trim();
            return label.isEmpty() ? "Other inspection" : label;
        }
        if ("dot".equals(type)) return "DOT annual inspection";
        if ("registration".equals(type)) return "Registration";
        if ("insurance".equals(type)) return "Insurance";
        // Unknown types fall back to the same name as "other".
        return "Other inspection";
    }

    /* ---------- date math (local midnight, DST-safe via whole-day rounding) ---------- */

    static String todayISO() {
        // Uses the device's default zone. Calendar months are zero-based, hence the +1.
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static String addMonths(String iso, int months) {
        int[] p = splitIso(iso);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, p[0]);
        c.set(Calendar.MONTH, p[1] - 1);
        // The day is pinned to 1 before adding months so Calendar cannot spill into the next
        // month. The original day is then clamped, so day 31 plus one month into a 30-day month
        // gives day 30. Noon keeps the time away from DST midnight gaps.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, months);
        int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, Math.min(p[2], last));
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static int daysBetween(String fromIso, String toIso) {
        long t1 = localMidnight(fromIso);
        long t2 = localMidnight(toIso);
        // Rounding to the nearest whole day lets a 23-hour or 25-hour DST day still count as
        // exactly 1.
        return (int) Math.round((t2 - t1) / 86_400_000d);
    }

    /** Day counter (for bucketing) — local-midnight millis divided into whole days. */
    private static long dayIndex(String iso) {
        // floorDiv keeps the day counts correct for negative millis before the epoch.
        return Math.floorDiv(localMidnight(iso), 86_400_000L);
    }

    /**
     * The default lenient Calendar rolls out-of-range fields forward; month 13, for example,
     * becomes January of the next year.
     */
    private static long localMidnight(String iso) {
        int[] p = splitIso(iso);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, p[0]);
        c.set(Calendar.MONTH, p[1] - 1);
        c.set(Calendar.DAY_OF_MONTH, p[2]);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int[] splitIso(String iso) {
        // Missing or unparseable parts fall back to 1970, 1 and 1, so null maps to the epoch date
        // and a year-month-only string gets day 1. Parts after the third are ignored.
        String[] p = iso == null ? new String[0] : iso.split("-");
        return new int[] { p.length > 0 ? parseInt(p[0], 1970) : 1970,
                p.length > 1 ? parseInt(p[1], 1) : 1,
                p.length > 2 ? parseInt(p[2], 1) : 1 };
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    static String formatPretty(String iso) {
        int[] p = splitIso(iso);
        // Both the calendar and the formatter use UTC at noon, so the printed day matches the ISO
        // string whatever the device zone. The output is a three-letter month, the day and a
        // four-digit year.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(p[0], p[1] - 1, p[2], 12, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    private static String formatNumber(int n) {
        // US grouping, for example 12345 becomes "12,345".
        return String.format(Locale.US, "%,d", n);
    }

    /**
     * Missing keys and JSON null give null. Numbers are truncated by intValue (4.7 becomes 4),
     * numeric strings are parsed, and anything else gives null.
     */
    private static Integer optInteger(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        Object v = o.opt(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(String.valueOf(v)); } catch (NumberFormatException e) { return null; }
    }

    private static String safe(String s) { return s == null ? "" : s; }
}
