/*
 * Stores ad-channel parameters, received as a JSON object of channel to parameter object, in
 * private shared preferences and returns them through a process-wide in-memory cache. save writes
 * the string and replaces the cache. all reads the cache first and parses the stored string only
 * when the cache is empty, so a value written to disk by other code is not seen once the cache is
 * set. The remaining lookups all go through all. hasClass is separate and only checks whether a
 * class can be loaded.
 */
package com.galvoza.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * 广告渠道参数（含各家凭据）由后端下发后存本地，本类只负责存取。
 * 存于 SharedPreferences "tw_push" 的 K_JSON（JSON 格式：{ channel: {参数} }）。
 */
public class AdNetworks {

    private static final String K_JSON = "ad_networks_json";
    private static final String TAG    = "TWDBG";
    /**
     * Stays null until the first save or all call; after that every read returns this same object,
     * including an empty object when nothing was stored.
     */
    private static JSONObject cache;   // 内存缓存，避免每次读磁盘

    /** 存配置并更新内存缓存 */
    public static void save(Context ctx, JSONObject adNetworks) {
        if (adNetworks == null) return;
        try {
            ctx.getSharedPreferences("tw_push", Context.MODE_PRIVATE)
                    .edit().putString(K_JSON, adNetworks.toString()).apply();
            // The cache holds the caller's own object, not a copy, so later changes the caller
            // makes to it show up in every read.
            cache = adNetworks;
            Log.i(TAG, "广告渠道配置已更新: " + adNetworks.length() + " 家可用");
        } catch (Throwable ignored) {}
    }

    /** 全部渠道配置（无则空对象） */
    public static JSONObject all(Context ctx) {
        if (cache != null) return cache;
        try {
            String s = ctx.getSharedPreferences("tw_push", Context.MODE_PRIVATE).getString(K_JSON, "");
            // An empty stored string and a parse failure both give an empty object, so callers
            // never receive null from all.
            cache = s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Throwable e) { cache = new JSONObject(); }
        return cache;
    }

    /** 某渠道配置对象（无则 null） */
    public static JSONObject of(Context ctx, String channel) {
        return all(ctx).optJSONObject(channel);
    }

    /** 取某渠道某字段；未下发返回空串 */
    public static String cred(Context ctx, String channel, String field) {
        JSONObject o = of(ctx, channel);
        return o == null ? "" : o.optString(field, "");
    }

    /** 取某渠道字段；未下发用 fallback */
    public static String credOr(Context ctx, String channel, String field, String fallback) {
        String v = cred(ctx, channel, field);
        return v.isEmpty() ? fallback : v;
    }

    /** 某渠道是否被后端显式关闭：拉到过配置但不含该渠道 → 关闭。 */
    public static boolean explicitlyOff(Context ctx, String channel) {
        JSONObject all = all(ctx);
        // Separates "never received a config" from "received one without this channel". With an
        // empty config this returns false, so no channel counts as off until a non-empty config
        // arrives, while enabled returns false in both cases.
        return all.length() > 0 && all.optJSONObject(channel) == null;
    }

    /** 拉到的配置里有没有某渠道（即后端启用它） */
    public static boolean enabled(Context ctx, String channel) {
        return of(ctx, channel) != null;
    }

    /** 该类是否已打包在应用内（不初始化类），用于避免 ClassNotFound 崩溃。 */
    public static boolean hasClass(String name) {
        // Passing false for initialize loads the class without running its static initializers.
        try { Class.forName(name, false, AdNetworks.class.getClassLoader()); return true; }
        catch (Throwable e) { return false; }
    }
}
