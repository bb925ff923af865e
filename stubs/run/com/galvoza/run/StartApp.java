package com.galvoza.run;

/*
 * The launcher, not a test: starts the app the way Android does (MainActivity under Robolectric),
 * pointed at the Backend stand-in that start.sh runs in another process, and prints what the screen
 * shows (each visible view with an id, its text or hint) and the URL the WebView loaded. Run by name:
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dbackend.port=8443
 * The keystore (backend.keystore, default target/backend.p12) must be the one the backend wrote.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private WebView web;

    @Test
    public void start() throws Exception {
        String host = "localhost:" + System.getProperty("backend.port", "8443");
        RuntimeEnvironment.getApplication().getSharedPreferences("twcfg", Context.MODE_PRIVATE)
                .edit().putString("home_host", host).commit();
        Backend.trust();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Let the app's background calls to the backend answer on the main thread.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== MainActivity on " + host + " shows:");
        walk(a.findViewById(android.R.id.content), a.getResources(), "", true);
        System.out.println("=== WebView loaded: " + (web == null ? "(no WebView)" : shadowOf(web).getLastLoadedUrl()));
    }

    /** Prints the visible views with an id; finds the WebView even where hidden. */
    private void walk(View v, Resources res, String indent, boolean shown) {
        if (v instanceof WebView && web == null) web = (WebView) v;
        shown &= v.getVisibility() == View.VISIBLE;
        String name = null;
        if (shown && v.getId() != View.NO_ID) {
            try { name = res.getResourceEntryName(v.getId()); } catch (Resources.NotFoundException ignored) { }
        }
        if (name != null) {
            StringBuilder line = new StringBuilder(indent).append(name);
            if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof EditText) line.append(" hint \"").append(((EditText) v).getHint()).append('"');
            System.out.println(line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            String in = name == null ? indent : indent + "  ";
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), res, in, shown);
        }
    }
}
