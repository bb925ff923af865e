/*
 * Reads the Play install referrer once per install, pulls a numeric ref= code out of it and stores
 * it in the "tw_push" preferences. fetchOnce first checks the done flag: when it is set, only the
 * stored code is replayed; otherwise it connects the referrer client, parses the result in the
 * setup callback, saves flag and code together, closes the connection and then calls back. cached
 * reads the stored code without connecting, and parseRef is the pure parsing step.
 */
package com.galvoza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Play Install Referrer：从安装来源 referrer 中解析 ref= 邀请码并缓存到本地。 */
public class InstallReferrer {
    /**
     * Package-visible so other classes in the app can read the same preference key.
     */
    static final String K_CODE = "play_invite";
    private static final String K_DONE = "play_invite_done";
    private static final String TAG = "TWDBG";

    public interface Callback { void onCode(String code); }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tw_push", Context.MODE_PRIVATE);
    }

    /** 已缓存的 install referrer 邀请码(无则空串)，不启动 client。 */
    public static String cached(Context c) {
        try { return prefs(c).getString(K_CODE, ""); } catch (Throwable t) { return ""; }
    }

    /** 仅在尚未完成时查询一次并缓存解析出的邀请码；已完成则直接回调缓存。无码也写入完成标记，
     *  不再重复查询。回调可能在后台线程，调用方自行切 UI。 */
    public static void fetchOnce(Context ctx, Callback cb) {
        // The application context is used so the pending listener never holds on to an Activity.
        final Context app = ctx.getApplicationContext();
        try {
            final SharedPreferences sp = prefs(app);
            // Once done, the callback fires only when a non-empty code was stored; an empty result
            // never calls back.
            if (sp.getBoolean(K_DONE, false)) {
                String cached = sp.getString(K_CODE, "");
                if (!cached.isEmpty() && cb != null) cb.onCode(cached);
                return;
            }
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(app).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override public void onInstallReferrerSetupFinished(int code) {
                    String ref = "";
                    try {
                        if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails r = client.getInstallReferrer();
                            // A null referrer string becomes "null", which contains no ref= and
                            // parses to "".
                            String raw = (r == null) ? "" : String.valueOf(r.getInstallReferrer());
                            ref = parseRef(raw);
                            // 诊断输出：原始 referrer 与解析结果
                            Log.i(TAG, "InstallReferrer raw=" + raw + " → ref=" + ref);
                        } else {
                            Log.i(TAG, "InstallReferrer 不可用 code=" + code);
                        }
                    } catch (Throwable ignore) {
                        Log.w(TAG, "InstallReferrer 读取异常: " + ignore.getMessage());
                    }
                    // The done flag is written even when the service answered with an error or the
                    // read threw, so a failed lookup is never retried; the stored code is then "".
                    try { sp.edit().putBoolean(K_DONE, true).putString(K_CODE, ref).apply(); } catch (Throwable ignore) {}
                    try { client.endConnection(); } catch (Throwable ignore) {}
                    if (!ref.isEmpty() && cb != null) cb.onCode(ref);
                }
                // A disconnect before setup finishes writes no flag, so a later fetchOnce will
                // query again.
                @Override public void onInstallReferrerServiceDisconnected() { }
            });
        } catch (Throwable t) {
            Log.w(TAG, "InstallReferrer 初始化失败: " + t.getMessage());
        }
    }

    /** 从 URL 解码后的 referrer 中抽取 ref=<1-10 位数字>，无则空串。 */
    static String parseRef(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        try {
            // Decoding comes first so encoded referrers match: "utm_source%3Dx%26ref%3D42" decodes
            // to "utm_source=x&ref=42" and yields "42"; an 11-digit value or "xref=42" yields "".
            String q = URLDecoder.decode(raw, "UTF-8");
            Matcher m = Pattern
                    .compile("(?:^|[?&])ref=(\\d{1,10})(?:&|$)").matcher(q);
            if (m.find()) return m.group(1);
        } catch (Throwable ignore) {}
        return "";
    }
}
