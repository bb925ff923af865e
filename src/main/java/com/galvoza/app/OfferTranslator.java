package com.galvoza.app;

import android.util.LruCache;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * On-device translation (ML Kit) from English into the UI language (zh / th),
 * with an in-memory cache of results.
 */
public final class OfferTranslator {

    public interface Cb { void on(String text); }

    /**
     * One client per UI language code, created lazily. This plain HashMap has no locking, and
     * nothing here closes the clients.
     */
    private static final Map<String, Translator> CLIENTS = new HashMap<>();
    /**
     * Holds at most 600 entries, since the default size of each entry is 1. The least recently
     * used entry is evicted first.
     */
    private static final LruCache<String, String> CACHE = new LruCache<>(600);
    private static final DownloadConditions CONDITIONS =
            new DownloadConditions.Builder().build();

    /** "zh"/"th" supported targets; null for anything else. */
    private static String mlLang(String l) {
        if ("zh".equals(l)) return TranslateLanguage.CHINESE;
        if ("th".equals(l)) return TranslateLanguage.THAI;
        return null;
    }

    private static Translator client(String ui) {
        String target = mlLang(ui);
        if (target == null) return null;
        Translator t = CLIENTS.get(ui);
        if (t == null) {
            t = Translation.getClient(new TranslatorOptions.Builder()
                    .setSourceLanguage(TranslateLanguage.ENGLISH)
                    .setTargetLanguage(target).build());
            CLIENTS.put(ui, t);
        }
        return t;
    }

    /** Synchronous cache hit (null on miss / unsupported lang) — lets callers
     *  render without flashing source text, then translate-and-patch on miss. */
    public static String cached(String text, String ui) {
        if (text == null || mlLang(ui) == null) return null;
        // The key is the UI code, "|", then the source text, for example "th|Install app".
        return CACHE.get(ui + "|" + text);
    }

    public static void translate(String text, String ui, Cb cb) {
        // Null, empty or unsupported input is passed back unchanged. The callback runs
        // synchronously in that case.
        if (text == null || text.isEmpty() || mlLang(ui) == null) { cb.on(text); return; }
        String key = ui + "|" + text;
        String hit = CACHE.get(key);
        if (hit != null) { cb.on(hit); return; }
        Translator c = client(ui);
        if (c == null) { cb.on(text); return; }
        // With default conditions the model may download on any network. A failure at either step
        // returns the source text, and only successful results are cached.
        c.downloadModelIfNeeded(CONDITIONS)
         .addOnSuccessListener(v -> c.translate(text)
                .addOnSuccessListener(out -> { CACHE.put(key, out); cb.on(out); })
                .addOnFailureListener(e -> cb.on(text)))
         .addOnFailureListener(e -> cb.on(text));
    }

    /** Pre-download the model for a target lang. */
    public static void warmup(String ui) {
        Translator c = client(ui);
        // Fire and forget. The result and any failure are ignored.
        if (c != null) c.downloadModelIfNeeded(CONDITIONS);
    }
}
