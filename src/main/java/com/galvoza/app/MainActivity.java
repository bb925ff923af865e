/*
 * Hosts the backend's task-wall page in a WebView and drives the native parts around it: bottom
 * tabs, top status bar, login panel, update prompt and rewarded video. onCreate builds the
 * DomainResolver, ApiClient and RewardedAds, wires the native clicks and loads resolver.homeUrl().
 * The public setters are what NativeBridge calls, and many of them post their view work with
 * runOnUiThread. Native events reach the page only through notifyPage, which calls
 * window.onNative(event, value) when the page defines it. Login state lives in the zk_token cookie
 * on resolver.origin(): submitAuth writes it, logout expires it, and each then reloads the
 * WebView.
 */
package com.galvoza.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Task-wall shell: the backend's page in a WebView, with the native top bar, bottom tabs and
 * login panel around it. NativeBridge calls arrive on the WebView's JavaScript thread, so the
 * members that touch views switch to the UI thread themselves.
 */
public class MainActivity extends AppCompatActivity {

    /** Set by OfferActivity on its way back to the task list; onResume then selects Earn. */
    public static volatile boolean sBackToEarn = false;

    /**
     * Parallel arrays: TABS[i] is the tab name sent to the page with the 'tab' event, and
     * TAB_IDS[i] is the view for that tab. onCreate and selectTab index both arrays with the same
     * i, so their order and length must match.
     */
    private static final String[] TABS = {"earn", "video", "invite", "vip", "me"};
    private static final int[] TAB_IDS = {R.id.tab_earn, R.id.tab_video, R.id.tab_invite, R.id.tab_vip, R.id.tab_me};
    /**
     * LANGS[i] is the code chosen when dialog item LANG_NAMES[i] is tapped, so item 1 gives 'zh'.
     */
    private static final String[] LANGS = {"en", "zh", "th"};
    private static final String[] LANG_NAMES = {"English", "中文", "ไทย"};

    /**
     * homeUrl() and origin() depend on which host the resolver is on. switchToNextFallback() can
     * move it to another host, and later calls then return URLs on that host.
     */
    private DomainResolver resolver;
    private ApiClient api;
    private RewardedAds rewarded;
    private final PlayIntegrity integrity = new PlayIntegrity();
    private WebView web;
    /**
     * These fields are volatile because they are written off the UI thread. The advertising-ID
     * thread writes gaid, and bridge calls can set lang, while other threads read them.
     */
    private volatile String lang = "en";
    private volatile String gaid = "";
    /**
     * false means login mode and true means register mode. toggleRegister flips it, and submitAuth
     * uses it to pick the endpoint and to decide whether the invite is sent.
     */
    private boolean registering = false;
    /**
     * meLabel is the Me tab text without the unread suffix, so showMeLabel can rebuild the label.
     * unread is the count shown in parentheses.
     */
    private String meLabel;
    private int unread = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        resolver = new DomainResolver(this);
        api = new ApiClient(this, resolver);
        rewarded = new RewardedAds(this);
        integrity.warmUp(this);
        PushService.ensureChannel(this);
        // The advertising ID lookup blocks, so it runs on its own thread. Any failure leaves gaid
        // as the empty string, and getGaid returns that.
        new Thread(() -> {
            try { gaid = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId(); }
            catch (Exception ignored) {}
        }).start();

        web = findViewById(R.id.webview);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Page JavaScript sees this bridge as window.NativeBridge, and its calls arrive off the UI
        // thread.
        web.addJavascriptInterface(new NativeBridge(this), "NativeBridge");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // UrlRouter sees every URL first. For example, tel:123 is started as an intent,
                // and returning true keeps the WebView from loading it.
                if (UrlRouter.handleExternal(MainActivity.this, url)) return true;
                String host = request.getUrl().getHost();
                // Links to another host than the task wall's open in the offer page.
                if (host != null && !host.equalsIgnoreCase(Uri.parse(resolver.origin()).getHost())) {
                    startActivity(new Intent(MainActivity.this, OfferActivity.class).putExtra("url", url));
                    return true;
                }
                // false lets the WebView load same-host URLs itself, so home plus #me stays in the
                // page.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count. When the resolver has another fallback, the home
                // page is reloaded from it; otherwise nothing is done.
                if (request.isForMainFrame() && resolver.switchToNextFallback()) view.loadUrl(resolver.homeUrl());
            }
        });

        // sys is a fresh local in each iteration, so each listener selects its own tab and
        // notifies the page.
        for (int i = 0; i < TABS.length; i++) {
            String sys = TABS[i];
            findViewById(TAB_IDS[i]).setOnClickListener(v -> selectTab(sys, true));
        }
        // Keeps the layout's Me text as the base label before any unread count is added.
        meLabel = text(R.id.tab_me);
        // Picking a language stores the code, updates the top bar and then tells the page, in that
        // order.
        findViewById(R.id.tsLang).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setItems(LANG_NAMES, (d, which) -> {
                    setLangCode(LANGS[which]);
                    setTopLang(LANGS[which]);
                    notifyPage("lang", LANGS[which]);
                }).show());
        findViewById(R.id.tsLogout).setOnClickListener(v -> logout());
        findViewById(R.id.authToggle).setOnClickListener(v -> toggleRegister());
        findViewById(R.id.authSubmit).setOnClickListener(v -> submitAuth());
        // Password reset is a page route: the panel is hidden and the home page loads with the
        // #forgot fragment.
        findViewById(R.id.authForgot).setOnClickListener(v -> {
            hideAuth();
            web.loadUrl(resolver.homeUrl() + "#forgot");
        });

        // The invite comes from the APK first, then from the cached install referrer. If that
        // gives nothing, the referrer is fetched once and fills the field on the UI thread when it
        // arrives.
        String invite = InviteCode.readFromApk(this);
        if (invite == null) invite = InstallReferrer.cached(this);
        if (!invite.isEmpty()) setText(R.id.authInvite, invite);
        else InstallReferrer.fetchOnce(this, code -> runOnUiThread(() -> setText(R.id.authInvite, code)));

        // A stored login hides the panel at start; otherwise the panel stays visible.
        if (api.isLoggedIn()) hideAuth();
        // Passes false because the page is not loaded yet, so only the tab colours change.
        selectTab("earn", false);
        // Ad network settings are saved only when data arrives, but rewarded ads are initialised
        // with the current token either way.
        api.get("/ad/networks", (data, err) -> {
            if (data != null) AdNetworks.save(this, data);
            rewarded.init(api.getToken());
        });
        // The home URL loads at once. If a dispatch source exists, a resolved host later reloads
        // the page from the new homeUrl(), and a null result keeps the first load.
        web.loadUrl(resolver.homeUrl());
        if (resolver.hasDispatch()) {
            resolver.resolveFromDispatchAsync(resolver.host(), h -> { if (h != null) web.loadUrl(resolver.homeUrl()); });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the one-shot flag stops later resumes from jumping back to Earn again.
        if (sBackToEarn) {
            sBackToEarn = false;
            selectTab("earn", true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // history.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /* ===== page ===== */

    private void notifyPage(String event, String value) {
        // The && guard skips the call when the page has not defined window.onNative. event and
        // value go between single quotes as string literals, for example onNative('tab','earn').
        web.evaluateJavascript("window.onNative&&onNative('" + event + "','" + value + "')", null);
    }

    public String getLang() { return lang; }

    /**
     * Stores the code returned by getLang, which the API error messages follow. The translator
     * warmup is posted to the UI thread because bridge calls arrive on another thread.
     */
    public void setLangCode(String code) {
        lang = code;
        runOnUiThread(() -> OfferTranslator.warmup(code));
    }

    /* ===== device info ===== */

    public String getGaid() { return gaid; }

    /** No OAID provider (the MSA SDK of Chinese-market phones) is bundled, so there is none. */
    public String getOaid() { return ""; }

    public String getAndroidOsv() { return Build.VERSION.RELEASE; }

    /** Tokens are single-use: hand out the current one and request the next. */
    public String getIntegrityToken() {
        String t = integrity.getToken();
        integrity.refresh();
        return t;
    }

    /* ===== tabs ===== */

    public void selectTab(String sys, boolean notifyPage) {
        // Only colours change: the tab that matches sys gets the brand colour and every other tab
        // gets black. An unknown sys leaves all tabs black.
        for (int i = 0; i < TABS.length; i++) {
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(
                    ContextCompat.getColor(this, TABS[i].equals(sys) ? R.color.brand : R.color.black));
        }
        // Tab clicks pass true so the page switches. The start-up call and page-side changes pass
        // false, so the tab is not echoed back.
        if (notifyPage) notifyPage("tab", sys);
    }

    public void setNavVisible(boolean v) {
        findViewById(R.id.bottomNav).setVisibility(v ? View.VISIBLE : View.GONE);
    }

    /**
     * Only four labels are set, so the VIP tab keeps its layout text. The Me text is stored in
     * meLabel and shown through showMeLabel, which keeps any unread suffix.
     */
    public void setNavLabels(String home, String tasks, String team, String me) {
        runOnUiThread(() -> {
            setText(R.id.tab_earn, home);
            setText(R.id.tab_video, tasks);
            setText(R.id.tab_invite, team);
            meLabel = me;
            showMeLabel();
        });
    }

    public void setVipEnabled(boolean on) {
        runOnUiThread(() -> findViewById(R.id.tab_vip).setVisibility(on ? View.VISIBLE : View.GONE));
    }

    /**
     * unread is only read and written on the UI thread, so it does not need to be volatile.
     */
    public void pushNoticeUnread(int count) {
        runOnUiThread(() -> {
            unread = count;
            showMeLabel();
        });
    }

    private void showMeLabel() {
        // For example, meLabel 'Me' with unread 3 gives 'Me (3)', while 0 or less shows the bare
        // label.
        setText(R.id.tab_me, unread > 0 ? meLabel + " (" + unread + ")" : meLabel);
    }

    /* ===== top bar ===== */

    public void setUserStatus(String image, String vip, int points) {
        // The text updates are posted first. The avatar is fetched and decoded on its own thread
        // and posted only if it decodes.
        runOnUiThread(() -> {
            setText(R.id.tsProgress, vip);
            setText(R.id.tsBalance, String.valueOf(points));
        });
        // An empty or null image URL keeps the current avatar.
        if (image == null || image.isEmpty()) return;
        new Thread(() -> {
            // Any failure to open or read the image leaves the avatar unchanged, and
            // try-with-resources closes the stream.
            try (InputStream in = new URL(image).openStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) runOnUiThread(() -> ((ImageView) findViewById(R.id.tsUser)).setImageBitmap(b));
            } catch (Exception ignored) {}
        }).start();
    }

    public void clearUserStatus() {
        runOnUiThread(() -> {
            ((ImageView) findViewById(R.id.tsUser)).setImageDrawable(null);
            setText(R.id.tsProgress, "");
            setText(R.id.tsBalance, "");
        });
    }

    public void setTopLang(String code) {
        // Shows the code in upper case, so 'th' becomes 'TH'. Locale.ROOT makes the result
        // independent of the device language.
        runOnUiThread(() -> setText(R.id.tsLang, code.toUpperCase(Locale.ROOT)));
    }

    public void setLogoutLabel(String label) {
        runOnUiThread(() -> setText(R.id.tsLogout, label));
    }

    private void logout() {
        // Max-Age=0 expires the zk_token cookie for the task-wall origin, so the reloaded page no
        // longer sees a login.
        CookieManager.getInstance().setCookie(resolver.origin(), "zk_token=; Max-Age=0; path=/");
        clearUserStatus();
        showAuth();
        // The reload comes last so the page starts without the token cookie.
        web.reload();
    }

    /* ===== login panel ===== */

    public void showAuth() { runOnUiThread(() -> findViewById(R.id.nativePanel).setVisibility(View.VISIBLE)); }

    public void hideAuth() { runOnUiThread(() -> findViewById(R.id.nativePanel).setVisibility(View.GONE)); }

    public void setPwdResetEnabled(boolean on) {
        runOnUiThread(() -> findViewById(R.id.authForgot).setVisibility(on ? View.VISIBLE : View.GONE));
    }

    private void toggleRegister() {
        // One flip sets the subtitle, the button and the link text. The invite field is shown only
        // while registering.
        registering = !registering;
        String title = registering ? "Register" : "Log in";
        setText(R.id.authSub, title);
        setText(R.id.authSubmit, title);
        setText(R.id.authToggle, registering ? "I have an account" : "Create an account");
        findViewById(R.id.authInvite).setVisibility(registering ? View.VISIBLE : View.GONE);
    }

    private void submitAuth() {
        String user = text(R.id.authUser), pwd = text(R.id.authPwd);
        // The fields are trimmed first, so whitespace-only input counts as empty and no request is
        // sent.
        if (user.isEmpty() || pwd.isEmpty()) {
            showAuthError("Please enter your username and password");
            return;
        }
        Map<String, String> p = new HashMap<>();
        p.put("username", user);
        p.put("password", pwd);
        // The invite is sent only when registering, and it may be an empty string.
        if (registering) p.put("invite", text(R.id.authInvite));
        // Hides any earlier error before the new request starts.
        findViewById(R.id.authError).setVisibility(View.GONE);
        // Both endpoints are expected to return a token in data. On success, the token cookie is
        // set on the origin, the panel is hidden, the page reloads and rewarded ads are
        // re-initialised with the new token.
        api.post(registering ? "/user/register" : "/user/login", p, (data, err) -> {
            if (err != null) { showAuthError(err); return; }
            // A missing token field gives an empty cookie value.
            String token = data.optString("token", "");
            CookieManager.getInstance().setCookie(resolver.origin(), "zk_token=" + token + "; path=/");
            hideAuth();
            web.reload();
            rewarded.init(token);
        });
    }

    private void showAuthError(String msg) {
        setText(R.id.authError, msg);
        findViewById(R.id.authError).setVisibility(View.VISIBLE);
    }

    /**
     * Returns trimmed text, so the checks in submitAuth never see surrounding spaces.
     */
    private String text(int id) { return ((TextView) findViewById(id)).getText().toString().trim(); }

    private void setText(int id, String s) { ((TextView) findViewById(id)).setText(s); }

    /* ===== notices, pages, update ===== */

    public void setPullNotify(int hours) { NoticePullWorker.schedule(this, hours); }

    /**
     * The src URL opens in OfferActivity, not in this WebView.
     */
    public void setOfferwall(String src) {
        startActivity(new Intent(this, OfferActivity.class).putExtra("url", src));
    }

    public void openDoc(String url) {
        // Hands the URL to any app that views it. If no app can handle it, the call is dropped
        // without a message.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ignored) {}
    }

    public void setAppUpdate(int versionCode, String downloadUrl, String forceLevel, String changelog, int betaPct) {
        long installed;
        try {
            // If the installed version cannot be read, no prompt is shown.
            installed = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (Exception e) { return; }
        // For example, versionCode 1 against an installed 1 shows nothing, while 2 goes on.
        if (versionCode <= installed) return;
        // Staged rollout: betaPct in 1..99 reaches the installs whose stable bucket lies below it.
        if (betaPct > 0 && betaPct < 100 && rolloutBucket() >= betaPct) return;
        // Only the exact string 'force' forces the update. Any other level, including an empty
        // one, allows cancelling and the Later button.
        boolean force = "force".equals(forceLevel);
        runOnUiThread(() -> {
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setTitle("Update available")
                    .setMessage(changelog)
                    .setCancelable(!force)
                    .setPositiveButton("Update", (d, w) -> openDoc(downloadUrl));
            // The Later button exists only when the update is not forced, and its null listener
            // just dismisses the dialog.
            if (!force) b.setNegativeButton("Later", null);
            AlertDialog d = b.show();
            // A forced update keeps the dialog up after Update too.
            if (force) d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> openDoc(downloadUrl));
        });
    }

    /** A number 0..99 drawn once per install. */
    private int rolloutBucket() {
        // -1 means no bucket has been drawn yet; stored values are always in 0..99.
        SharedPreferences sp = getSharedPreferences("twcfg", MODE_PRIVATE);
        int b = sp.getInt("beta_bucket", -1);
        if (b < 0) {
            // nextInt(100) gives 0..99, and the value is saved so every later check reuses it. For
            // example, bucket 30 with betaPct 25 skips the prompt, and with betaPct 40 it shows.
            b = new Random().nextInt(100);
            sp.edit().putInt("beta_bucket", b).apply();
        }
        return b;
    }

    /* ===== rewarded video ===== */

    public boolean rewardedConfigured() { return rewarded.configured(); }

    /**
     * The current token is read on each call, so a login after init still reaches the ad call.
     */
    public boolean showRewardedAd(String placement) { return rewarded.show(this, api.getToken(), placement); }

    /**
     * Posted to the UI thread because WebView calls such as evaluateJavascript must run there.
     */
    public void onRewardedEarned() { runOnUiThread(() -> notifyPage("rewarded", "")); }

    public void notifyRewardedNotReady() { notifyPage("rewarded_not_ready", ""); }
}
