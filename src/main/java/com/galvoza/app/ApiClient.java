/*
 * Sends each backend call on its own new thread and delivers the result on the main thread. get
 * and post both go through request, which copies the params, can add device fields from
 * NativeBridge, builds the URL from DomainResolver, sends the zk_token cookie value as a "token"
 * header, and reads the reply as a JSON envelope with code, msg and data. Because the URL is built
 * per request, the current host from DomainResolver is picked up each time.
 */
package com.galvoza.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 任务墙后端 API 调用器（原生直调）。
 *  - 自动带上 zk_token cookie（来自 CookieManager）
 *  - GET / POST 皆可，POST 自动合并设备硬件信号
 *  - 回调在主线程
 */
public class ApiClient {

    /**
     * Runs on the main thread. On success data is non-null and err is null; on a backend error or
     * a network failure data is null and err holds the message.
     */
    public interface Callback { void onResult(JSONObject data, String err); }

    private static final String TAG = "TWDBG";

    private final MainActivity act;
    private final DomainResolver resolver;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ApiClient(MainActivity act, DomainResolver resolver) {
        this.act = act;
        this.resolver = resolver;
    }

    /* ===== 登录态（取自 CookieManager）===== */

    /** 取 zk_token cookie；未登录返回空串 */
    public String getToken() {
        try {
            // Cookies are read for the resolver's current origin, so after the host switches the
            // token is looked up under the new host.
            String cookies = CookieManager.getInstance().getCookie(resolver.origin());
            if (cookies == null) return "";
            for (String c : cookies.split(";")) {
                c = c.trim();
                // For example, "a=1; zk_token=abc" yields "abc"; the first matching entry wins.
                if (c.startsWith("zk_token=")) return c.substring("zk_token=".length());
            }
        } catch (Throwable ignored) {}
        return "";
    }

    public boolean isLoggedIn() { return !getToken().isEmpty(); }

    /* ===== 调用 ===== */

    public void get(String path, Callback cb) { request("GET", path, null, false, cb); }

    public void get(String path, Map<String, String> params, Callback cb) {
        request("GET", path, params, false, cb);
    }

    /** POST 自动合并设备硬件信号 */
    public void post(String path, Map<String, String> params, Callback cb) {
        request("POST", path, params, true, cb);
    }

    private void request(final String method, final String path,
                         final Map<String, String> params, final boolean withDevice,
                         final Callback cb) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            String err = null;
            JSONObject data = null;
            try {
                // A working copy, so merging device signals never changes the caller's map.
                Map<String, String> p = new HashMap<>();
                if (params != null) p.putAll(params);
                if (withDevice) mergeDeviceSignals(p);

                String url = resolver.apiUrl(path);
                // POST sends the params as a form body and GET appends them as a query string; any
                // other method sends neither.
                String body = "POST".equals(method) ? encode(p) : null;
                if ("GET".equals(method) && !p.isEmpty())
                    url += "?" + encode(p);

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "GalvoZaApp/1.0 (native)");
                String t = getToken();
                if (!t.isEmpty()) conn.setRequestProperty("token", t);

                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                }

                int status = conn.getResponseCode();
                // 2xx and 3xx replies are read from the input stream and all others from the error
                // stream, so a JSON error body from the backend is still parsed.
                InputStream is = (status >= 200 && status < 400)
                        ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                }
                // A body that is not JSON, including an empty one, throws here and is reported as
                // a network error.
                JSONObject resp = new JSONObject(sb.toString());
                // A missing code counts as -1, which is a failure. For example,
                // {"code":1,"msg":"x"} gives err "x", and {"code":2} gives "请求失败(code=2)".
                if (resp.optInt("code", -1) == 0) {
                    data = resp.optJSONObject("data");
                    // code 0 without a data object still counts as success and is given an empty
                    // object.
                    if (data == null) data = new JSONObject();
                } else {
                    err = resp.optString("msg", "请求失败(code=" + resp.optInt("code", -1) + ")");
                }
            } catch (Throwable th) {
                // Any exception, whether from the connection, the stream or the JSON parse, is
                // replaced by this localized text; the detail goes only to the log.
                err = netErrMsg();  // 网络失败：按语言本地化
                Log.w(TAG, "ApiClient " + method + " " + path + " 失败: " + th);
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Copies the results into final locals so the lambda can capture them.
            final JSONObject fd = data; final String fe = err;
            // cb may be null, in which case the request still runs and its result is dropped.
            main.post(() -> { if (cb != null) cb.onResult(fd, fe); });
        }).start();
    }

    /** 网络失败文案，跟随用户语言 */
    private String netErrMsg() {
        // Falls back to English text when there is no activity.
        String lang = act != null ? act.getLang() : "en";
        if ("zh".equals(lang)) return "网络连接失败，请检查网络后重试";
        if ("th".equals(lang)) return "การเชื่อมต่อล้มเหลว กรุณาตรวจสอบเครือข่ายแล้วลองใหม่";
        return "Network error — please check your connection and try again";
    }

    /**
     * Keys the caller supplies win, and signal values only fill keys that are not already present.
     * If the signals cannot be read or parsed, the map is left as it is and the request goes on.
     */
    private void mergeDeviceSignals(Map<String, String> p) {
        try {
            JSONObject sig = new JSONObject(new NativeBridge(act).getDeviceInfo());
            Iterator<String> it = sig.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (!p.containsKey(k)) p.put(k, sig.optString(k, ""));
            }
        } catch (Throwable ignored) {}
    }

    private static String encode(Map<String, String> p) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // A null value is sent as an empty string; URLEncoder uses form encoding, so spaces
            // become '+'.
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
              .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
