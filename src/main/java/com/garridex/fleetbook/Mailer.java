/*
 * Sends one alert email by posting a JSON body to a web relay whose URL path carries the recipient
 * address. It never throws: send checks the address, posts, parses the JSON reply and returns a
 * Result whose note is text meant for the user. Success requires both a 2xx status and a success
 * flag in the reply.
 */
package com.garridex.fleetbook;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * <p>Sends alert emails through FormSubmit's AJAX endpoint, which answers with JSON.
 *
 * <p>{@link #send} returns what happened rather than throwing, so a failed email ends up as a
 * note on the alert.
 */
public final class Mailer {

    private Mailer() {}

    /**
     * ok is true only when the relay accepted the message. The note always holds text to show the
     * user.
     */
    public static final class Result {
        public final boolean ok;
        public final String note;
        Result(boolean ok, String note) { this.ok = ok; this.note = note; }
    }

    public static Result send(String to, String subject, String body) {
        if (to == null || !to.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            return new Result(false, "That email address doesn't look valid.");
        }
        HttpURLConnection conn = null;
        try {
            // URL-encoding turns the "@" into "%40" in the path. The system property
            // garridex.mailRelay points the base at another relay.
            String url = System.getProperty("garridex.mailRelay", "https://formsubmit.co/ajax/")
                    + URLEncoder.encode(to.trim(), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "GarridexFleet/1.1");

            JSONObject req = new JSONObject();
            // Null subject and body are replaced with defaults, so the JSON body always holds all
            // four fields.
            req.put("_subject", subject == null ? "FleetWatch" : subject);
            req.put("_template", "box");
            req.put("_captcha", "false");
            req.put("message", body == null ? "" : body);

            byte[] out = req.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream o = conn.getOutputStream();
            o.write(out);
            o.close();

            int code = conn.getResponseCode();
            // For 4xx and 5xx the error stream is read, so the relay's JSON reason can still be
            // shown.
            String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            JSONObject resp = null;
            try { resp = new JSONObject(text); } catch (Exception ignored) {}
            // The success flag counts whether it comes as boolean true or the string "true".
            boolean succ = resp != null && ("true".equals(String.valueOf(resp.opt("success"))) || resp.optBoolean("success", false));
            if (code >= 200 && code < 300 && succ) {
                return new Result(true, "Sent. If this is the first one, confirm the address from your inbox.");
            }
            // The relay's own message is passed through when present, otherwise a generic note.
            String msg = resp == null ? "" : resp.optString("message", "");
            if (msg.isEmpty()) msg = "The mail relay didn't accept it. You can still open it in your email app.";
            return new Result(false, msg);
        } catch (Exception e) {
            // Timeouts, connection errors and JSON building errors all end here as a failed
            // Result.
            return new Result(false, "Couldn't reach the mail relay. It will try again on the next check.");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Lines are joined without separators, which is enough for parsing a JSON reply. A null stream
     * reads as "".
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String ln;
        while ((ln = r.readLine()) != null) sb.append(ln);
        r.close();
        return sb.toString();
    }
}
