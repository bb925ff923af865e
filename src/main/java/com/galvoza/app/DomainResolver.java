/*
 * Chooses the host used by the web shell and the API and keeps that choice under key home_host in
 * preferences "twcfg". host() prefers the saved host and otherwise uses the first decrypted
 * fallback, and homeUrl, origin and apiUrl are built on top of it. The saved host changes through
 * switchToNextFallback, which steps through the fallback list, or through
 * resolveFromDispatchAsync, which fetches JSON from each decrypted dispatch endpoint on a
 * background thread and saves a host only after its RSA signature verifies. Endpoint and fallback
 * entries are AES-GCM ciphertexts decrypted with a key built from the three key parts and the
 * package name.
 */
package com.galvoza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 域名解析器（原生直调版）。
 *
 * 双轨解析：
 *   1. 签名分发中心：拉取经 RSA 验签（公钥 PUB_KEY_B64）的地址；端点由内置密文解出。
 *   2. 内置兜底域名：分发未配置或不可达时使用。
 *
 * 协议：HTTPS。
 */
public class DomainResolver {

    /* ===== 收敛到此处：公钥 + 硬编码兜底域名 + 分发端点 ===== */

    // 内置 RSA 公钥（Base64 X.509）
    private static final String PUB_KEY_B64 =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjm7/dMDOGhVHF7eoABEYB6ufcTEKtLC6p6+faLtLxszO9v7VssTg7dKOEJh13ALVOHxdoAtBIAU0vcRmhbX8gro79h1hQfXAEKOYHFRsxj+mKEWR/+Emupx0lUd7PkjBW7uU1juk93srYUocTsr7/rcemTjbXdfTelI8Zx4PBZcB75Yxl7/dqJWAVihRwy6ggZ/epSB5nfjmk8u4TpBSLn7dQt34Wb9uyjAeOaxGSa33YUm6a2c0DDiLASeH7vqu1PokfbS/OZf4zPnRbNXY0bqFKiIuY+TW9N4ubcdVBcQs7AUFH2sLa5QH2EdNVsGFsbyq72GkOQqSrdFdPIKsTwIDAQAB";

    // AES 密钥源的三段，与包名依序拼接后取 SHA-256
    private static final String KEY_PART_1 = "YOUR_KEY_PART_1";   // 顺序重要
    /**
     * key() concatenates all three parts and the package name in that order; changing any part or
     * the order makes every stored ciphertext fail to decrypt.
     */
    private static final String KEY_PART_2 = "YOUR_KEY_PART_2";
    private static final String KEY_PART_3 = "YOUR_KEY_PART_3";

    // HTTPS 固定开启
    private static final boolean USE_HTTPS = true;

    // 内置分发中心端点（AES-GCM 密文，Base64）。留空 = 不拉远程分发。
    private static final String[] DISPATCH_ENC = { };

    // 内置兜底域名（AES-GCM 密文，Base64），按顺序依次切换；全部解不出时用默认域名
    private static final String[] FALLBACK_ENC = {
        "0Plx0SkjGZgQEl9oxJZvgKwMDD34lR7GbCXjcy0cwpkSJodxXBpt",
    };
    /**
     * Filled on the first call and kept for the life of the process; once filled it is never
     * empty, because a default host is added when nothing decrypts.
     */
    private static String[] FALLBACK_CACHE = null;
    private static String[] fallbackHosts() {
        if (FALLBACK_CACHE != null) return FALLBACK_CACHE;
        ArrayList<String> out = new ArrayList<>();
        for (String e : FALLBACK_ENC) {
            String d = dec(e);
            // Entries that fail to decrypt (dec returns null) or decrypt to an empty string are
            // skipped without notice.
            if (d != null && !d.isEmpty()) out.add(d);
        }
        if (out.isEmpty()) out.add("home-host.example");
        FALLBACK_CACHE = out.toArray(new String[0]);
        return FALLBACK_CACHE;
    }

    /* ===== 实现 ===== */

    private static final String PREF = "twcfg";
    private static final String K_HOST = "home_host";

    private final Context ctx;

    /**
     * Keeps the application context, so the resolver does not hold on to an activity.
     */
    public DomainResolver(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    private SharedPreferences sp() { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    private String scheme() { return USE_HTTPS ? "https://" : "http://"; }

    /** 当前可用 host（首选持久化缓存，否则取可用 fallback 首个） */
    public String host() {
        String saved = sp().getString(K_HOST, "");
        // The saved host wins even when it is not in the fallback list, for example a host saved
        // from dispatch.
        if (saved != null && !saved.isEmpty()) return saved;
        if (fallbackHosts().length > 0) return fallbackHosts()[0];
        return "";
    }

    /** 前端壳入口 URL */
    public String homeUrl() { return scheme() + host() + "/app.html"; }
    /** 官网根（CookieManager 取登录态用） */
    public String origin() { return scheme() + host(); }
    /** 后端 APIURL */
    public String apiUrl(String pathQuery) { return scheme() + host() + "/api.php" + (pathQuery == null ? "" : pathQuery); }

    public interface HostCallback { void onHost(String host); }

    /**
     * apply() writes asynchronously, but the in-memory preferences update at once, so the next
     * host() call already sees the new value.
     */
    private void save(String host) { sp().edit().putString(K_HOST, host).apply(); }

    /**
     * 切到下一个可用 fallback 并持久化。
     * @return true=已切到新域名（可重载）；false=已无下一个可切（仍在最后一个域名）
     */
    public boolean switchToNextFallback() {
        // The search wraps around. With fallbacks [A,B,C], current B saves C; current C finds no
        // next entry and drops to the check below, which saves A. It returns false only when the
        // current host is the first entry and that entry has nothing after it, as with a single
        // fallback.
        String cur = host();
        String[] fb = fallbackHosts();
        for (int i = 0; i < fb.length; i++) {
            if (fb[i].equals(cur) && i + 1 < fb.length) {
                save(fb[i + 1]);
                return true;
            }
        }
        // Also covers a current host that is not in the list, such as one saved from dispatch, by
        // moving to the first fallback.
        if (fb.length > 0 && !fb[0].equals(cur)) { save(fb[0]); return true; }
        return false;
    }

    /** 后台拉分发更新域名，在主线程回调：有变则传新 host，否则传 null。不阻塞 UI。 */
    public void resolveFromDispatchAsync(String knownHost, HostCallback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String fresh = fetchFromDispatch();
            // Passes null when the fetch failed or returned the same host. A new host has already
            // been saved by fetchFromDispatch before the callback runs. If knownHost is null, any
            // fetched host is passed on. cb must be non-null.
            final String result = (fresh != null && knownHost != null && fresh.equals(knownHost))
                    ? null : fresh;
            main.post(() -> cb.onHost(result));
        }).start();
    }

    /* ===== 分发拉取 + 验签 ===== */

    /** 拉分发中心 → 解密 → RSA 验签 → 通过则返回已验签 host */
    private String fetchFromDispatch() {
        // Endpoints are tried in order, and the first response whose signature verifies wins. A
        // decryption failure, HTTP error, bad JSON or bad signature moves on to the next endpoint.
        for (String enc : DISPATCH_ENC) {
            String gist = dec(enc);
            if (gist == null || gist.isEmpty()) continue;
            try {
                String body = httpGet(gist);
                if (body == null) continue;
                JSONObject resp = new JSONObject(body);
                String home = resp.optString("home", "");
                String host = resp.optString("host", "");
                String ts  = resp.optString("ts", "");
                String sig = resp.optString("sig", "");
                // home and ts may be empty and still go into the signed string as empty fields;
                // for example, home "", host "h", ts "" signs "|h|".
                if (host.isEmpty() || sig.isEmpty()) continue;
                // 验签（排除 sig 段；签名原串为 home|host|ts）
                String signStr = home + "|" + host + "|" + ts;
                if (verify(signStr, sig)) {
                    // Saved before returning, so host() switches even if the callback ignores the
                    // result.
                    save(host);
                    return host;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }
    
    /** 是否配置了远程分发中心 */
    public boolean hasDispatch() { return DISPATCH_ENC.length > 0; }

    /** AES-GCM 解密（前 12 字节为 IV） */
    private static String dec(String encB64) {
        try {
            byte[] all = Base64.decode(encB64, Base64.NO_WRAP);
            // Needs the 12-byte IV and at least one more byte. A ciphertext shorter than the
            // 16-byte GCM tag still fails in doFinal and returns null.
            if (all.length < 13) return null;
            byte[] iv = new byte[12]; System.arraycopy(all, 0, iv, 0, 12);
            byte[] ct = new byte[all.length - 12]; System.arraycopy(all, 12, ct, 0, ct.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag, so altered data or a different key throws and yields null
            // instead of garbage text.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(ct), "UTF-8");
        } catch (Throwable t) { return null; }
    }

    /** 256-bit AES KEY = SHA-256(密钥源) —— 需与加密时同一密钥源 */
    private static byte[] key() throws Exception {
        // Recomputed on every dec call; the result is the 32-byte SHA-256 digest, which serves as
        // an AES-256 key.
        String raw = KEY_PART_1 + KEY_PART_2 + KEY_PART_3 + "com.galvoza.app";
        return MessageDigest.getInstance("SHA-256").digest(raw.getBytes("UTF-8"));
    }

    /** RSA/SHA256 验签 */
    private boolean verify(String signStr, String sigB64) {
        try {
            // The public key is decoded and rebuilt on every verify call.
            byte[] pub = Base64.decode(PUB_KEY_B64, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey key = kf.generatePublic(new X509EncodedKeySpec(pub));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(signStr.getBytes("UTF-8"));
            // Malformed signature Base64, a bad key or a signature mismatch all give false.
            return s.verify(Base64.decode(sigB64, Base64.DEFAULT));
        } catch (Throwable t) { return false; }
    }

    /* ===== HTTP ===== */

    private String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "GalvoZaApp");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 yields null, which fetchFromDispatch treats as an
            // unreachable endpoint.
            if (code != HttpURLConnection.HTTP_OK) return null;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                return sb.toString();
            }
        } finally {
            // Runs on the non-200 return, on success and on exceptions.
            conn.disconnect();
        }
    }

}
