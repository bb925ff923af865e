package com.galvoza.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Offer detail page. Displays the offer's landing URL inside the app with a
 * spinning hourglass overlay until the page finishes loading; the user can
 * exit any time via the back (←) or close (✕) buttons. Navigating to the
 * task-wall home page returns to the task list in {@link MainActivity}.
 */
public class OfferActivity extends AppCompatActivity {

    private WebView web;
    private View loadingView;
    private DomainResolver resolver;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread. Its pending callbacks are
     * removed in onDestroy.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_close).setOnClickListener(v -> backToTaskList());

        resolver = new DomainResolver(this);

        // Hourglass overlay until the landing page paints.
        loadingView = findViewById(R.id.offer_loading);
        startHourglass();
        // Safety: if the page never finishes (slow/stuck), hide the overlay anyway.
        ui.postDelayed(this::hideLoading, 20000L);

        web = findViewById(R.id.offer_web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Keeps the stock user agent and appends an app marker. Pages can use it to detect the
        // in-app view.
        s.setUserAgentString(s.getUserAgentString() + " GalvoZaApp/1.0");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The landing page redirecting into the task-wall home page
                // returns to the task list.
                if (isHomePage(url)) {
                    backToTaskList();
                    // Returning true cancels this navigation in the WebView.
                    return true;
                }
                // Other URLs may be routed to an external app instead.
                return UrlRouter.handleExternal(OfferActivity.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This also catches loads that never pass through shouldOverrideUrlLoading, such
                // as web.loadUrl from the popup path.
                if (isHomePage(url)) {
                    view.stopLoading();
                    backToTaskList();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished and onProgressChanged may both fire. hideLoading returns early
                // once the overlay is gone.
                hideLoading();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 100) hideLoading();
            }

            /** A <i>target=_blank</i> popup is routed external when possible,
             *  otherwise opened in the main WebView. */
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser,
                                          Message resultMsg) {
                // A throwaway WebView receives the popup's first navigation. That URL is then
                // either routed out or loaded in the main WebView.
                WebView tmp = new WebView(OfferActivity.this);
                tmp.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        String popupUrl = r.getUrl().toString();
                        if (!UrlRouter.handleExternal(OfferActivity.this, popupUrl)) {
                            // Otherwise follow the popup URL in the main WebView.
                            web.loadUrl(popupUrl);
                        }
                        // The temporary WebView never loads anything itself, and is released here.
                        web.post(v::destroy);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(tmp);
                // The transport must hold tmp before the message is sent, or the popup has no view
                // to attach to.
                resultMsg.sendToTarget();
                return true;
            }
        });
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            // Downloads go to whichever app handles the URL. If no app can handle it, the
            // exception is swallowed and nothing happens.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) {}
        });

        Intent in = getIntent();
        String url = in.getStringExtra("url");
        String title = in.getStringExtra("title");
        if (title != null && !title.isEmpty()) {
            ((TextView) findViewById(R.id.offer_title)).setText(title);
        }
        if (url != null) {
            // Checked before loading, so a home-page URL passed in the intent is never shown here.
            if (isHomePage(url)) { backToTaskList(); return; }
            web.loadUrl(url);
        }
    }

    /**
     * True when the URL is the task-wall home page (app.html, or the root /
     * index.html on the resolver's host).
     */
    private boolean isHomePage(String url) {
        if (url == null) return false;
        // Matches "/app.html" anywhere in the URL, on any host, including the query string.
        if (url.contains("/app.html")) return true;
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            // The host comparison ignores case. With no resolver, only the app.html rule above can
            // match.
            if (host == null || resolver == null || !host.equalsIgnoreCase(resolver.host())) {
                return false;
            }
            String p = u.getPath();
            return p == null || p.isEmpty() || p.equals("/") || p.endsWith("/index.html");
        } catch (Exception e) {
            return false;
        }
    }

    /** "Return to tasks": force the Earn tab when MainActivity resumes and close this page. */
    private void backToTaskList() {
        // Set before finish() so the flag is already in place when MainActivity comes back to the
        // front.
        MainActivity.sBackToEarn = true;
        finish();
    }

    /** Spin the hourglass glyph while the page loads. */
    private void startHourglass() {
        View hg = findViewById(R.id.offer_hourglass);
        if (hg == null) return;
        RotateAnimation spin = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1200);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        hg.startAnimation(spin);
    }

    /** Stop the hourglass and hide the loading overlay. */
    private void hideLoading() {
        // Called from the 20 s timeout and from both load callbacks. This guard makes repeat calls
        // harmless.
        if (loadingView == null || loadingView.getVisibility() == View.GONE) return;
        View hg = findViewById(R.id.offer_hourglass);
        if (hg != null) hg.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only the close button leaves the page directly.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending 20 s timeout so hideLoading cannot run after the views are destroyed.
        ui.removeCallbacksAndMessages(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
