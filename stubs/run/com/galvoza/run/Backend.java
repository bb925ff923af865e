package com.galvoza.run;

/*
 * Stands in for the task-wall backend (the real server, its web shell page and its api.php, can't
 * be had). JDK only. HTTPS on localhost with a self-signed certificate kept in a PKCS12 keystore
 * (system property backend.keystore, default target/backend.p12; made with keytool, reused if
 * present). Serves exactly:
 *   GET  /app.html                  a tiny page standing in for the web shell
 *   POST /api.php/user/register     username, password, invite -> {"code":0,"data":{"token":...}}
 *   POST /api.php/user/login        username, password         -> same
 *   GET  /api.php/notice/lists      header token -> {"code":0,"data":{"list":<notices file>}}
 *   GET  /api.php/ad/networks       {"code":0,"data":<ad networks file>}
 * Failures answer {"code":N,"msg":"..."} with HTTP 200. Users and tokens live in memory. The data
 * files (backend.notices, default stubs/data/notices.json; backend.ads, default
 * stubs/data/ad_networks.json) are read again on every request.
 * Logs one line per request. Run: java -cp target/test-classes com.galvoza.run.Backend [port]
 * (default 8443; 0 = any free port, printed).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    private static final String PASS = "changeit", ALIAS = "localhost";
    private static final String HTML = "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<title>Task wall</title></head><body><h1>Task wall</h1><p>Web shell stand-in.</p>"
            + "<script>window.onNative=function(e,v){document.title=e+':'+v;};</script></body></html>";

    private final Map<String, String> users = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private final Path notices, ads;
    private final HttpsServer server;

    public Backend(int port, Path notices, Path ads) throws Exception {
        this.notices = notices;
        this.ads = ads;
        server = https(port);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A loopback HttpsServer with the localhost certificate, not started (tests add contexts). */
    public static HttpsServer https(int port) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return s;
    }

    public static Backend start(int port) throws Exception {
        return new Backend(port, Paths.get(System.getProperty("backend.notices", "stubs/data/notices.json")),
                Paths.get(System.getProperty("backend.ads", "stubs/data/ad_networks.json")));
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Backend listening on https://localhost:" + b.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Makes HttpsURLConnection trust this backend's certificate and accept the name localhost. */
    public static void trust() throws Exception {
        KeyStore t = KeyStore.getInstance(KeyStore.getDefaultType());
        t.load(null, null);
        t.setCertificateEntry(ALIAS, keyStore().getCertificate(ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(t);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HostnameVerifier d = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(
                (h, s) -> "localhost".equals(h) || "127.0.0.1".equals(h) || d.verify(h, s));
    }

    private static synchronized KeyStore keyStore() throws Exception {
        Path f = Paths.get(System.getProperty("backend.keystore", "target/backend.p12")).toAbsolutePath();
        if (!Files.exists(f)) {
            Files.createDirectories(f.getParent());
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", f.toString(), "-storepass", PASS, "-keypass", PASS,
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed for " + f);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(f)) { ks.load(in, PASS.toCharArray()); }
        return ks;
    }

    private void handle(HttpExchange x) throws IOException {
        String out, type = "application/json", req = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        int status = 200;
        try {
            switch (req) {
                case "GET /app.html": type = "text/html"; out = HTML; break;
                case "POST /api.php/user/register": out = auth(form(x), true); break;
                case "POST /api.php/user/login": out = auth(form(x), false); break;
                case "GET /api.php/notice/lists":
                    String t = x.getRequestHeaders().getFirst("token");
                    out = t != null && tokens.containsKey(t)
                            ? ok("{\"list\":" + read(notices, "[]") + "}") : err(401, "not logged in");
                    break;
                case "GET /api.php/ad/networks": out = ok(read(ads, "{}")); break;
                default: status = 404; out = err(404, "not found");
            }
        } catch (Exception e) {
            status = 500;
            out = err(500, String.valueOf(e));
        }
        System.out.println(req + " -> " + status + (type.endsWith("json") ? " " + out.replaceAll("\\s+", " ") : ""));
        byte[] b = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private String auth(Map<String, String> f, boolean register) {
        String u = f.getOrDefault("username", "").trim(), p = f.getOrDefault("password", "");
        if (u.isEmpty() || p.isEmpty() || register && !f.containsKey("invite"))
            return err(1, register ? "username, password and invite are required" : "username and password are required");
        if (register ? users.putIfAbsent(u, p) != null : !p.equals(users.get(u)))
            return err(1, register ? "username already taken" : "wrong username or password");
        String token = new BigInteger(160, rnd).toString(36);
        tokens.put(token, u);
        return ok("{\"token\":\"" + token + "\"}");
    }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> m = new HashMap<>();
        String body;
        try (InputStream in = x.getRequestBody()) { body = new String(in.readAllBytes(), UTF_8); }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String read(Path f, String empty) throws IOException {
        String s = new String(Files.readAllBytes(f), UTF_8).trim();
        return s.isEmpty() ? empty : s;
    }

    private static String ok(String data) { return "{\"code\":0,\"data\":" + data + "}"; }

    private static String err(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"")
                .replaceAll("[\\x00-\\x1f]", " ") + "\"}";
    }
}
