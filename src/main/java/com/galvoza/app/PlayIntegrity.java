package com.galvoza.app;

import android.content.Context;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

/**
 * Play Integrity token holder. {@link #refresh} requests a fresh token from the
 * prepared provider (asynchronously); {@link #getToken} returns the latest one,
 * or an empty string when none is available.
 */
public class PlayIntegrity {

    private static final long CLOUD_PROJECT_NUMBER = 0L;

    private volatile StandardIntegrityManager.StandardIntegrityTokenProvider provider;
    /**
     * Starts as "", so getToken returns "" until the first successful request.
     */
    private volatile String token = "";

    /** Prepare the token provider (asynchronously); a token is requested once it is ready. */
    public void warmUp(Context ctx) {
        IntegrityManagerFactory.createStandard(ctx.getApplicationContext())
                .prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(CLOUD_PROJECT_NUMBER).build())
                .addOnSuccessListener(this::onProviderReady)
                .addOnFailureListener(PlayIntegrity::onProviderFailure);
    }

    private void onProviderReady(StandardIntegrityManager.StandardIntegrityTokenProvider p) {
        this.provider = p;
        // Requests a token as soon as a provider exists.
        refresh();
    }

    private static void onProviderFailure(Exception e) {}

    /** Request a fresh single-use token (completes asynchronously; read via getToken). */
    public void refresh() {
        StandardIntegrityManager.StandardIntegrityTokenProvider p = provider;
        // Without a provider this does nothing, and the last token stays in place.
        if (p == null) return;
        try {
            // On failure the previous token is kept, even though it may already have been used.
            p.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().build())
             .addOnSuccessListener(t -> token = t.token())
             .addOnFailureListener(e -> {});
        } catch (Throwable ignored) {}
    }

    /** Latest token, or "" if unavailable. */
    public String getToken() {
        String t = token;
        return t == null ? "" : t;
    }
}
