/*
 * Runs ApiClient against a local HTTPS server to check how reply bodies become data or error
 * strings, and what a POST carries. The server answers every path under /api.php/ with JSON chosen
 * by the path's suffix. /echo returns the received form fields plus the token header as data. Each
 * test first points home_host at that server, then builds MainActivity, and call waits until the
 * callback fires.
 */
package com.galvoza.app;

import static org.junit.Assert.*;

import android.os.Build;
import android.webkit.CookieManager;

import com.galvoza.run.Backend;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiClient against a test server that answers crafted bodies and echoes POST forms. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    static HttpsServer server;
    MainActivity act;
    ApiClient api;

    @BeforeClass public static void startServer() throws Exception {
        server = Backend.https(0);
        server.createContext("/api.php/", x -> {
            // By default the reply is code 0 with no data field, which the client reports as the
            // empty object {}.
            String path = x.getRequestURI().getPath(), out = "{\"code\":0}";
            if (path.endsWith("/three")) out = "{\"code\":3}";
            if (path.endsWith("/msg")) out = "{\"code\":2,\"msg\":\"bad input\"}";
            if (path.endsWith("/html")) out = "<html>error</html>";
            if (path.endsWith("/echo")) try {
                JSONObject d = new JSONObject().put("hdr", x.getRequestHeaders().getFirst("token"));
                // The body is split on & and then on the first =, and both parts are URL-decoded,
                // so each field comes back as it was sent.
                for (String kv : new String(x.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                    String[] p = kv.split("=", 2);
                    d.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
                }
                out = new JSONObject().put("code", 0).put("data", d).toString();
            } catch (Exception e) { out = e.toString(); }
            byte[] b = out.getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        server.start();
        Backend.trust();
    }

    @AfterClass public static void stopServer() { server.stop(0); }

    @Before public void start() {
        // commit, not apply, so the host is written before the activity and resolver read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcfg", 0).edit()
                .putString("home_host", "localhost:" + server.getAddress().getPort()).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        api = new ApiClient(act, new DomainResolver(act));
    }

    String call(String path, Map<String, String> form) {
        String[] r = new String[1];
        // The one-element array lets the lambda hand back its outcome, and the 'data:' or 'err:'
        // prefix tells the two outcomes apart.
        ApiClient.Callback cb = (d, e) -> r[0] = d != null ? "data:" + d : "err:" + e;
        if (form == null) api.get(path, cb); else api.post(path, form, cb);
        MainActivityTest.waitFor(() -> r[0] != null);
        return r[0];
    }

    @Test public void answers() {
        assertEquals("data:{}", call("/empty", null));
        // Code 3 without msg gives a generic error that shows the code, while a msg field is
        // passed through unchanged.
        assertEquals("err:请求失败(code=3)", call("/three", null));
        assertEquals("err:bad input", call("/msg", null));
        // After switching to Thai, a body that is not JSON gives the Thai connection-failure
        // message.
        act.setLangCode("th");
        assertEquals("err:การเชื่อมต่อล้มเหลว กรุณาตรวจสอบเครือข่ายแล้วลองใหม่", call("/html", null));
    }

    @Test public void postCarriesDeviceSignalsAndToken() throws Exception {
        // The cookie token must come back in the token request header, echoed as hdr.
        CookieManager.getInstance().setCookie(new DomainResolver(act).origin(), "zk_token=tk1");
        Map<String, String> form = new HashMap<>();
        form.put("username", "ann");
        form.put("gaid", "mine");
        // substring(5) drops the 'data:' prefix.
        JSONObject d = new JSONObject(call("/echo", form).substring(5));
        // The caller's own gaid field stays in the form next to username.
        assertEquals("ann mine tk1", d.getString("username") + " " + d.getString("gaid") + " " + d.getString("hdr"));
        // androidosv is present even though the test form never set it.
        assertEquals(Build.VERSION.RELEASE, d.getString("androidosv"));
    }
}
