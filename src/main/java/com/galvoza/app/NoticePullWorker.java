/*
 * Polls a notice-list endpoint on a WorkManager periodic schedule and raises at most one system
 * notification per run, for the newest unread notice above a stored watermark. schedule records
 * the chosen interval in the tw_pull preferences and enqueues or cancels the unique periodic job.
 * doWork reads a token from the WebView cookie, fetches the list through httpGet, and compares ids
 * against the last_id watermark in the same preferences. Display is handed to PushService.show.
 * Every path of doWork returns success, so WorkManager never retries a failed run early.
 */
package com.galvoza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls in-app notices from the server at a configurable interval and shows
 * ONE system notification per newly-seen message. Works even when the app
 * isn't running. Per-user (uses the login token from the logged-in WebView
 * session cookie).
 */
public class NoticePullWorker extends Worker {

    static final String WORK_NAME = "tw_notice_pull";
    static final String PREFS = "tw_pull";

    public NoticePullWorker(Context c, WorkerParameters p) { super(c, p); }

    /** (Re)schedule, or cancel when hours <= 0. Idempotent on unchanged value. */
    static void schedule(Context ctx, int hours) {
        try {
            WorkManager wm = WorkManager.getInstance(ctx.getApplicationContext());
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The default of -1 means a first call with hours <= 0 still cancels and stores 0.
            int cur = sp.getInt("hours", -1);
            if (hours <= 0) {
                if (cur != 0) {
                    wm.cancelUniqueWork(WORK_NAME);
                    sp.edit().putInt("hours", 0).apply();
                }
                return;
            }
            // Clamps the interval to 1..168 hours, so 0.5 can't occur and 200 becomes 168.
            int h = Math.max(1, Math.min(hours, 168));
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NoticePullWorker.class, h, TimeUnit.HOURS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // KEEP leaves an already scheduled job with the same interval and its next run time
            // alone; REPLACE swaps in the new interval.
            wm.enqueueUniquePeriodicWork(WORK_NAME,
                    cur == h ? ExistingPeriodicWorkPolicy.KEEP : ExistingPeriodicWorkPolicy.REPLACE, req);
            if (cur != h) sp.edit().putInt("hours", h).apply();
        } catch (Throwable ignore) {}
    }

    @Override
    public Result doWork() {
        try {
            Context ctx = getApplicationContext();
            String token = readToken(ctx);
            if (token.isEmpty()) return Result.success(); // not logged in yet
            String body = httpGet(new DomainResolver(ctx).apiUrl("/notice/lists"), token);
            if (body == null) return Result.success();
            JSONObject o = new JSONObject(body);
            // A missing code reads as -1, so it is treated like any non-zero code: nothing to do.
            if (o.optInt("code", -1) != 0) return Result.success();
            // getJSONObject throws when "data" is absent; the outer catch turns that into a plain
            // success.
            JSONArray list = o.getJSONObject("data").optJSONArray("list");
            if (list == null || list.length() == 0) return Result.success();

            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long lastId = sp.getLong("last_id", 0L);
            long maxId = 0L, newestUnreadId = 0L;
            String title = null, content = null;
            // Example: with lastId 10 and items id 12 (is_read 0), id 11 (is_read 0) and id 9,
            // maxId becomes 12 and the title comes from id 12. A missing is_read counts as read.
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.getJSONObject(i);
                long id = it.optLong("id");
                if (id > maxId) maxId = id;
                if (id > lastId && it.optInt("is_read", 1) == 0 && id > newestUnreadId) {
                    newestUnreadId = id;
                    title = it.optString("title");
                    content = it.optString("content");
                }
            }
            // A zero watermark also remains when every id is 0 or missing, so such lists never
            // notify.
            if (lastId == 0L) {
                // first run: just record the watermark, don't spam history
                sp.edit().putLong("last_id", maxId).apply();
                return Result.success();
            }
            // The watermark advances only when a notification is shown. Older unread ids below
            // newestUnreadId fall under it and are never shown.
            if (newestUnreadId > 0 && title != null && !title.isEmpty()) {
                PushService.show(ctx, title, content == null ? "" : content);
                sp.edit().putLong("last_id", newestUnreadId).apply();
            }
        } catch (Throwable ignore) {}
        return Result.success();
    }

    /** zk_token from the logged-in WebView cookie. */
    private static String readToken(Context ctx) {
        try {
            // The cookie is looked up for the resolver's origin, so it depends on the WebView
            // session for that site.
            String cookie = CookieManager.getInstance().getCookie(new DomainResolver(ctx).origin());
            if (cookie == null) return "";
            for (String part : cookie.split(";")) {
                String s = part.trim();
                // Returns the text after "zk_token=" up to the next ';'. A missing cookie yields
                // "" and doWork stops early.
                if (s.startsWith("zk_token=")) return s.substring("zk_token=".length());
            }
        } catch (Throwable ignore) {}
        return "";
    }

    private static String httpGet(String urlStr, String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // The token goes in a custom "token" header, not in an Authorization header.
            conn.setRequestProperty("token", token);
            // Any non-200 status yields null, which doWork treats as nothing to do.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            // Disconnects in finally, so this also runs on the early null return and on
            // exceptions.
            if (conn != null) conn.disconnect();
        }
    }
}
