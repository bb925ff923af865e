/*
 * Runs NoticePullWorker against a local HTTPS Backend and checks which notices become
 * notifications and what the tw_pull preferences hold afterwards. pull runs one work pass on the
 * test thread and returns every notification posted so far, so counts add up across calls within a
 * test. register creates a backend user whose token is then set as the zk_token cookie for the
 * resolver's origin. scheduleClampsAndCancels checks the stored hour setting, and state reads the
 * unique work's state from WorkManager.
 */
package com.galvoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.galvoza.run.Backend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticePullWorkerTest {
    final Application app = RuntimeEnvironment.getApplication();

    List<Notification> pull() {
        // Hand-built parameters: a random id, no input, no tags, run attempt 0 and Runnable::run
        // as the executor, so doWork finishes on the test thread before the notifications are
        // read.
        new NoticePullWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        // The shadow lists every notification posted in this application, not only this pass's, so
        // a pass that posts nothing returns the same count as before.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * The backend's register handler refuses a form without an invite key, so an empty invite= is
     * sent rather than leaving it out; the token is taken from data.token in the reply.
     */
    static String register(int port) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:" + port + "/api.php/user/register").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("username=nina&password=pw&invite=".getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data").getString("token");
    }

    @Test public void pullShowsNewestUnreadOnce() throws Exception {
        Path notices = Files.createTempFile("notices", ".json");
        Files.write(notices, "[{\"id\":3,\"title\":\"Old\",\"is_read\":0},{\"id\":5,\"title\":\"Seen\",\"is_read\":1}]".getBytes("UTF-8"));
        // One temp file serves as both the notices data and the ad networks data; port 0 lets the
        // system pick a free port, read back through port().
        Backend b = new Backend(0, notices, notices);
        try {
            // Must run before register, which connects over HTTPS to the backend's self-signed
            // certificate.
            Backend.trust();
            app.getSharedPreferences("twcfg", 0).edit().putString("home_host", "localhost:" + b.port()).commit();
            // No session cookie yet: nothing is shown and last_id keeps its default of 0.
            assertTrue(pull().isEmpty());
            assertEquals(0, app.getSharedPreferences("tw_pull", 0).getLong("last_id", 0));
            CookieManager.getInstance().setCookie(new DomainResolver(app).origin(), "zk_token=" + register(b.port()));
            assertTrue(pull().isEmpty());
            // With a token, ids 3 (unread) and 5 (read) arrive; neither is shown, and last_id
            // becomes 5, the highest id, read or not.
            assertEquals(5, app.getSharedPreferences("tw_pull", 0).getLong("last_id", 0));
            // Now 7 and 6 are unread and above last_id 5, and 8 is read; only the newest unread
            // notice, 7, is expected as a notification.
            Files.write(notices, ("[{\"id\":7,\"title\":\"Seven\",\"is_read\":0},{\"id\":8,\"title\":\"Eight\",\"is_read\":1},"
                    + "{\"id\":6,\"title\":\"Six\",\"is_read\":0}]").getBytes("UTF-8"));
            List<Notification> shown = pull();
            assertEquals(1, shown.size());
            assertEquals("Seven", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
            // Pulling the same list again leaves the total at one.
            assertEquals(1, pull().size());
        } finally {
            b.stop();
        }
    }

    @Test public void scheduleClampsAndCancels() throws Exception {
        // Creates the androidx.startup provider, whose initializers set up WorkManager before
        // schedule and state use it.
        Robolectric.setupContentProvider(InitializationProvider.class);
        NoticePullWorker.schedule(app, 200);
        // A request for 200 hours is stored as 168.
        assertEquals(168, app.getSharedPreferences("tw_pull", 0).getInt("hours", -1));
        assertEquals(WorkInfo.State.ENQUEUED, state());
        // Zero stores 0, and the unique work is expected to end up cancelled.
        NoticePullWorker.schedule(app, 0);
        assertEquals(0, app.getSharedPreferences("tw_pull", 0).getInt("hours", -1));
        assertEquals(WorkInfo.State.CANCELLED, state());
    }

    WorkInfo.State state() throws Exception {
        // get() waits for the query, and the first WorkInfo of the unique work is read.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(NoticePullWorker.WORK_NAME).get().get(0).getState();
    }
}
