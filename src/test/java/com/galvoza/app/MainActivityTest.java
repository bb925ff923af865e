/*
 * Exercises MainActivity end to end under Robolectric against a local backend. Tests drive it
 * through its views, its WebViewClient and the NativeBridge object the WebView exposes. Before
 * each test, twcfg points home_host at the backend, tw_push holds a play invite, and setup waits
 * until the ad network list is saved. Work posted to the main looper is run with idle(), and
 * waitFor polls for results from background threads. Assertions read view text and visibility, the
 * last evaluated JavaScript, started intents and the token cookie.
 */
package com.galvoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.startup.InitializationProvider;

import com.galvoza.run.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** One test per job that runs through MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Backend backend;
    ActivityController<MainActivity> ctl;
    MainActivity act;
    NativeBridge bridge;
    WebView web;

    @BeforeClass public static void startBackend() throws Exception { backend = Backend.start(0); Backend.trust(); }
    @AfterClass public static void stopBackend() { backend.stop(); }

    @Before public void start() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("twcfg", 0).edit().putString("home_host", "localhost:" + backend.port()).commit();
        // loginPanel expects this stored invite, 4242, in the invite field.
        app.getSharedPreferences("tw_push", 0).edit().putString("play_invite", "4242").commit();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        web = act.findViewById(R.id.webview);
        // This is the same NativeBridge instance the page would call, so tests call it directly.
        bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("NativeBridge");
        // Once this passes, the /ad/networks reply has been saved, so the ad credentials can be
        // read.
        waitFor(() -> AdNetworks.enabled(act, "levelplay"));
    }

    static void waitFor(BooleanSupplier ok) {
        // Waits up to 200 rounds of 25 ms, about five seconds, running the main looper each round
        // so posted callbacks run. If time runs out, the final assert fails the test.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException ignored) {}
        }
        assertTrue(ok.getAsBoolean());
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET request that has only what shouldOverrideUrlLoading and onReceivedError
        // read.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    String text(int id) { return ((TextView) act.findViewById(id)).getText().toString(); }
    int visibility(int id) { return act.findViewById(id).getVisibility(); }
    String js() { return shadowOf(web).getLastEvaluatedJavascript(); }
    Intent started() { return shadowOf(act).getNextStartedActivity(); }
    /**
     * valueOf turns a missing cookie into the text 'null', so contains checks still work.
     */
    String token() { return String.valueOf(CookieManager.getInstance().getCookie("https://localhost:" + backend.port())); }

    void auth(String user, String pwd) {
        ((TextView) act.findViewById(R.id.authUser)).setText(user);
        ((TextView) act.findViewById(R.id.authPwd)).setText(pwd);
        // The click runs submitAuth with these values, and any result arrives asynchronously.
        act.findViewById(R.id.authSubmit).performClick();
    }

    @Test public void startLoadsHomeAndRoutesLinks() {
        String home = "https://localhost:" + backend.port() + "/app.html";
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        // A URL on a foreign host is intercepted and handed to the offer page as its url extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://offers.example/o/1")));
        assertEquals("https://offers.example/o/1", started().getStringExtra("url"));
        // The same host with a fragment stays in the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(home + "#me")));
        // tel: is intercepted and leaves as an intent carrying that data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:123")));
        assertEquals("tel:123", started().getDataString());
        shadowOf(web).setCanGoBack(true);
        // With history available, back goes back in the page and the activity keeps running.
        act.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(act.isFinishing());
        // A main-frame error moves the resolver to its next fallback host, and home reloads from
        // there.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(home), null);
        assertEquals("https://home-host.example/app.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void deviceInfoHasSignalsAndFreshIntegrityToken() throws Exception {
        // Both values fill in asynchronously. Each getIntegrityToken call in the wait also starts
        // a refresh.
        waitFor(() -> !act.getGaid().isEmpty() && !act.getIntegrityToken().isEmpty());
        JSONObject j = new JSONObject(bridge.getDeviceInfo());
        assertEquals(act.getGaid(), j.getString("gaid"));
        assertEquals(android.os.Build.VERSION.RELEASE, j.getString("androidosv"));
        // Only the presence of these keys is checked, not their values.
        assertTrue(j.has("emu") && j.has("root") && j.has("clone") && j.has("adb"));
        String first = j.getString("integrity");
        assertFalse(first.isEmpty());
        // Running the looper lets the refresh started by the first read finish, so the next read
        // returns a different token.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, new JSONObject(bridge.getDeviceInfo()).getString("integrity"));
    }

    @Test public void tabs() {
        int brand = ContextCompat.getColor(act, R.color.brand);
        // A tab change from the page recolours the tabs but sends nothing back, so no JavaScript
        // has run yet.
        bridge.onTabChanged("video");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(brand, ((TextView) act.findViewById(R.id.tab_video)).getCurrentTextColor());
        assertNull(js());
        // A click sends the tab event to the page and moves the brand colour away from video.
        act.findViewById(R.id.tab_invite).performClick();
        assertEquals("window.onNative&&onNative('tab','invite')", js());
        assertNotEquals(brand, ((TextView) act.findViewById(R.id.tab_video)).getCurrentTextColor());
        bridge.setNavLabels("Home", "Tasks", "Team", "Mine");
        bridge.setVipEnabled(1);
        bridge.setNavVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home|Tasks|Team|Mine", text(R.id.tab_earn) + "|" + text(R.id.tab_video) + "|"
                + text(R.id.tab_invite) + "|" + text(R.id.tab_me));
        assertEquals(View.VISIBLE, visibility(R.id.tab_vip));
        assertEquals(View.GONE, visibility(R.id.bottomNav));
        // The flag is set the way OfferActivity sets it. A pause and resume clears it and selects
        // Earn with a page notification.
        MainActivity.sBackToEarn = true;
        ctl.pause().resume();
        assertFalse(MainActivity.sBackToEarn);
        assertEquals("window.onNative&&onNative('tab','earn')", js());
    }

    @Test public void topBar() throws Exception {
        File avatar = File.createTempFile("avatar", ".png");
        // A small file reached through a file URI gives setUserStatus's URL fetch something to
        // decode.
        Files.write(avatar.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        bridge.setUserStatus(avatar.toURI().toString(), "VIP 2", 150);
        // The avatar loads on a background thread, so the test polls for the drawable.
        waitFor(() -> ((ImageView) act.findViewById(R.id.tsUser)).getDrawable() != null);
        assertEquals("VIP 2 150", text(R.id.tsProgress) + " " + text(R.id.tsBalance));
        bridge.clearUserStatus();
        // runOnUiThread runs at once when the caller is already on the main thread, so no idle is
        // needed here.
        assertEquals("", text(R.id.tsProgress) + text(R.id.tsBalance));
        bridge.setLang("th");
        bridge.setLogoutLabel("Sign out");
        assertEquals("TH Sign out", text(R.id.tsLang) + " " + text(R.id.tsLogout));
        act.findViewById(R.id.tsLang).performClick();
        // Item 1 is the second entry in LANGS, which is zh.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("zh", act.getLang());
        assertEquals("window.onNative&&onNative('lang','zh')", js());
        CookieManager.getInstance().setCookie("https://localhost:" + backend.port(), "zk_token=abc");
        bridge.onLoggedIn();
        // Logout must expire the cookie set above, show the panel and reload once.
        act.findViewById(R.id.tsLogout).performClick();
        assertFalse(token().contains("zk_token=abc"));
        assertEquals(View.VISIBLE, visibility(R.id.nativePanel));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test public void loginPanel() {
        // There is no stored login yet, so the panel starts visible.
        assertEquals(View.VISIBLE, visibility(R.id.nativePanel));
        assertEquals("4242", text(R.id.authInvite));
        // An empty password fails locally with a visible error and sends no request.
        auth("ann", "");
        assertEquals(View.VISIBLE, visibility(R.id.authError));
        // Switching to register mode shows the invite field.
        act.findViewById(R.id.authToggle).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.authInvite));
        auth("ann", "pw1");
        waitFor(() -> visibility(R.id.nativePanel) == View.GONE);
        assertTrue(token().contains("zk_token="));
        act.findViewById(R.id.tsLogout).performClick();
        // After logout, a second toggle goes back to login mode, and the bad password gets the
        // backend's error text.
        act.findViewById(R.id.authToggle).performClick();
        auth("ann", "bad");
        waitFor(() -> text(R.id.authError).equals("wrong username or password"));
        auth("ann", "pw1");
        waitFor(() -> visibility(R.id.nativePanel) == View.GONE);
        // With reset enabled and the user logged out, Forgot hides the panel and loads home with
        // #forgot.
        bridge.setPwdResetEnabled(1);
        bridge.onLoggedOut();
        act.findViewById(R.id.authForgot).performClick();
        assertEquals(View.GONE, visibility(R.id.nativePanel));
        assertEquals("https://localhost:" + backend.port() + "/app.html#forgot", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void noticesBadgeAndPullSchedule() {
        // A count of 3 adds '(3)' to the base label, and 0 restores the bare label.
        bridge.pushNoticeUnread(3);
        assertEquals("Me (3)", text(R.id.tab_me));
        bridge.pushNoticeUnread(0);
        assertEquals("Me", text(R.id.tab_me));
        // Runs the androidx.startup initializers before the pull schedule is set.
        Robolectric.setupContentProvider(InitializationProvider.class);
        bridge.setPullNotify(6);
        // Scheduling stores the interval in the worker's own prefs file.
        assertEquals(6, act.getSharedPreferences(NoticePullWorker.PREFS, 0).getInt("hours", -1));
    }

    @Test public void offerwallAndDocs() {
        bridge.setOfferwall("https://offers.example/wall");
        Intent i = started();
        assertEquals(OfferActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://offers.example/wall", i.getStringExtra("url"));
        bridge.openDoc("https://docs.example/terms");
        i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://docs.example/terms", i.getDataString());
    }

    @Test public void rewardedVideo() {
        // The credentials come from the ad network list saved during setup.
        assertEquals("k1", AdNetworks.cred(act, "levelplay", "app_key"));
        assertTrue(bridge.rewardedConfigured());
        // Before login, showing fails and the page hears rewarded_not_ready.
        bridge.showRewardedAd("offer");
        assertEquals("window.onNative&&onNative('rewarded_not_ready','')", js());
        act.findViewById(R.id.authToggle).performClick();
        // Registering gives a token, and rewarded init receives it, so the next show reports the
        // reward to the page.
        auth("rita", "pw");
        waitFor(() -> visibility(R.id.nativePanel) == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        bridge.showRewardedAd("offer");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onNative&&onNative('rewarded','')", js());
    }

    @Test public void languageReachesApiMessages() {
        bridge.setLangCode("zh");
        assertEquals("zh", act.getLang());
        // The host is pointed at a port where no backend is expected, so the login fails with the
        // network message in the chosen language.
        act.getSharedPreferences("twcfg", 0).edit().putString("home_host", "localhost:1").commit();
        auth("ann", "pw");
        waitFor(() -> text(R.id.authError).startsWith("网络连接失败"));
    }

    @Test public void updatePrompt() {
        // versionCode 1 is not above the installed version, so no dialog appears.
        bridge.setAppUpdate(1, "https://dl.example/a.apk", "", "same version", 0);
        assertNull(ShadowDialog.getLatestDialog());
        // betaPct 0 skips the rollout check, and 'force' makes the dialog non-cancelable with no
        // Later button.
        bridge.setAppUpdate(2, "https://dl.example/a.apk", "force", "Fixes", 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fixes", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The replaced positive listener opens the download but leaves the dialog showing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals("https://dl.example/a.apk", started().getDataString());
    }
}
