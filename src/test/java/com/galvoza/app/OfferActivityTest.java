/*
 * Checks OfferActivity: it shows the title and url from its intent, and it finishes and sets
 * MainActivity.sBackToEarn when closed or when sent to the site's home page. Each test opens the
 * activity through open with a full lifecycle, then reads the loaded url and the WebViewClient
 * from the WebView's shadow.
 */
package com.galvoza.app;

import static com.galvoza.app.MainActivityTest.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfferActivityTest {
    @Before public void start() {
        // sBackToEarn is static and survives from one test to the next in the same JVM, so it is
        // cleared before each test.
        MainActivity.sBackToEarn = false;
        // tw.example becomes the home host that the own-host checks below compare against.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcfg", 0).edit().putString("home_host", "tw.example").commit();
    }

    static OfferActivity open(String url) {
        return Robolectric.buildActivity(OfferActivity.class, new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class)
                .putExtra("url", url).putExtra("title", "Deal")).setup().get();
    }

    static WebView web(OfferActivity a) { return a.findViewById(R.id.offer_web); }

    @Test public void showsOfferAndCloseReturnsToEarn() {
        OfferActivity a = open("https://offers.example/o/1");
        assertEquals("Deal", ((TextView) a.findViewById(R.id.offer_title)).getText().toString());
        assertEquals("https://offers.example/o/1", shadowOf(web(a)).getLastLoadedUrl());
        assertFalse(a.isFinishing() || MainActivity.sBackToEarn);
        a.findViewById(R.id.btn_close).performClick();
        assertTrue(a.isFinishing() && MainActivity.sBackToEarn);
    }

    @Test public void homePageIntentReturnsWithoutLoading() {
        // The host here is not tw.example, yet the test expects the app.html path alone to make
        // the activity finish without loading anything.
        OfferActivity a = open("https://any.example/app.html?tab=earn");
        assertTrue(a.isFinishing() && MainActivity.sBackToEarn);
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void homePageLinkOnOwnHostReturnsToEarn() {
        OfferActivity a = open("https://offers.example/o/1");
        WebView w = web(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // A home-like path on another host and another path on the own host both load in place
        // without finishing.
        assertFalse(c.shouldOverrideUrlLoading(w, request("https://other.example/index.html")));
        assertFalse(c.shouldOverrideUrlLoading(w, request("https://tw.example/deal")));
        assertFalse(a.isFinishing() || MainActivity.sBackToEarn);
        // Host case does not matter: TW.example matches tw.example, so the link is taken over and
        // the activity finishes.
        assertTrue(c.shouldOverrideUrlLoading(w, request("https://TW.example/index.html")));
        assertTrue(a.isFinishing() && MainActivity.sBackToEarn);
        // Cleared again, so the next assertion shows that the root path sets the flag by itself.
        MainActivity.sBackToEarn = false;
        assertTrue(c.shouldOverrideUrlLoading(w, request("https://tw.example/")));
        assertTrue(MainActivity.sBackToEarn);
    }
}
