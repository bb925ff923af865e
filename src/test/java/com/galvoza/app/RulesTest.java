/*
 * Unit checks for classes that run on the Robolectric application alone: host resolution, ad
 * network settings, invite codes and install referrers, clone and proxy detection, external url
 * routing, push display and offer translation. State goes in through the application's
 * SharedPreferences and system properties. invite writes a small fake APK file and points the
 * application's sourceDir at it, and files wraps the application to report a chosen files
 * directory. Results are read from return values and from Robolectric shadows of started
 * activities and posted notifications.
 */
package com.galvoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the classes that need neither a server nor an activity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After public void resetAdNetworks() { AdNetworks.save(app, new JSONObject()); }

    @Test public void domainResolver() {
        // Built before home_host is saved, yet the later assertions expect the saved value, so the
        // test expects the resolver to read the preference on each call.
        DomainResolver r = new DomainResolver(app);
        // With no saved host, the built-in default is expected.
        assertEquals("home-host.example", r.host());
        app.getSharedPreferences("twcfg", 0).edit().putString("home_host", "saved.example:8443").commit();
        assertEquals("https://saved.example:8443/app.html", r.homeUrl());
        assertEquals("https://saved.example:8443", r.origin());
        assertEquals("https://saved.example:8443/api.php/a?b=1", r.apiUrl("/a?b=1"));
        // A null path gives the bare api.php endpoint.
        assertEquals("https://saved.example:8443/api.php", r.apiUrl(null));
        assertFalse(r.hasDispatch());
        // The first fallback switch succeeds and returns to the default host; the second finds
        // none left and the host stays put.
        assertTrue(r.switchToNextFallback());
        assertEquals("home-host.example", r.host());
        assertFalse(r.switchToNextFallback());
        assertEquals("home-host.example", r.host());
    }

    @Test public void adNetworks() throws Exception {
        AdNetworks.save(app, new JSONObject());
        // An empty config marks LevelPlay neither off nor enabled.
        assertFalse(AdNetworks.explicitlyOff(app, "levelplay") || AdNetworks.enabled(app, "levelplay"));
        AdNetworks.save(app, new JSONObject("{\"admob\":{\"app_id\":\"a\",\"unit\":\"\"}}"));
        // Once any network is listed, a network left out of the list, here levelplay, counts as
        // explicitly off.
        assertTrue(AdNetworks.explicitlyOff(app, "levelplay"));
        assertFalse(AdNetworks.explicitlyOff(app, "admob"));
        // AdMob counts as enabled even though its unit is empty.
        assertTrue(AdNetworks.enabled(app, "admob"));
        // credOr falls back for an empty value, a missing key and a network absent from the
        // config, and otherwise returns the stored value.
        assertEquals("a|fb|fb|fb", AdNetworks.credOr(app, "admob", "app_id", "fb") + "|"
                + AdNetworks.credOr(app, "admob", "unit", "fb") + "|"
                + AdNetworks.credOr(app, "admob", "x", "fb") + "|"
                + AdNetworks.credOr(app, "levelplay", "app_key", "fb"));
    }

    /**
     * Writes the tail of an APK: an APK Signing Block holding one id-value pair whose value is len
     * copies of '7', then a ZIP end of central directory record whose central directory offset
     * points just past that block.
     */
    String invite(String magic, int len) throws Exception {
        byte[] v = new byte[len];
        Arrays.fill(v, (byte) '7');
        ByteBuffer b = ByteBuffer.allocate(66 + len).order(ByteOrder.LITTLE_ENDIAN);
        // Block layout: the leading size len+36 counts the bytes after it (pair length 8, id 4,
        // value len, trailing size 8, magic 16); then the pair length len+4, the id, the value,
        // the same size again and the 16-byte magic.
        b.putLong(len + 36).putLong(len + 4).putInt(2053863284).put(v).putLong(len + 36).put(magic.getBytes("US-ASCII"));
        int cd = b.position();
        // The 22-byte end record holds the signature, eight zero bytes for disk numbers and entry
        // counts, a central directory size of 0, offset cd and an empty comment. With len 3, cd is
        // 47 and the file is 69 bytes.
        b.putInt(0x06054b50).putLong(0).putInt(0).putInt(cd).putShort((short) 0);
        File f = File.createTempFile("app", ".apk");
        Files.write(f.toPath(), b.array());
        app.getApplicationInfo().sourceDir = f.getPath();
        return InviteCode.readFromApk(app);
    }

    @Test public void inviteCodeAndReferrer() throws Exception {
        assertEquals("777", invite("APK Sig Block 42", 3));
        // Changing the last character of the magic makes the block unrecognised, so null is
        // expected.
        assertNull(invite("APK Sig Block 43", 3));
        // A 4096-byte value comes back whole; 4097 bytes gives null.
        assertEquals(4096, invite("APK Sig Block 42", 4096).length());
        assertNull(invite("APK Sig Block 42", 4097));
        // ref is expected to be found only after %26 and %3D are decoded; a key that merely starts
        // with ref gives an empty string, not null.
        assertEquals("42", InstallReferrer.parseRef("utm_source=x%26ref%3D42"));
        assertEquals("", InstallReferrer.parseRef("utm_source=x&refx=42"));
        // Even with a null callback, play_invite_done is expected in tw_push once the main looper
        // runs.
        InstallReferrer.fetchOnce(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("tw_push", 0).getBoolean("play_invite_done", false));
    }

    /**
     * Only getFilesDir is overridden; every other call goes to the application.
     */
    static Context files(String dir) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public File getFilesDir() { return new File(dir); }
        };
    }

    @Test public void fraudCheck() {
        // A files path with another package's directory ahead of the app's own is expected to
        // count as cloned; the plain path is not.
        assertTrue(FraudCheck.isCloned(files("/data/user/0/com.lbe.parallel/0/com.galvoza.app/files")));
        assertFalse(FraudCheck.isCloned(files("/data/user/0/com.galvoza.app/files")));
        // The pattern requires cm_vpn=0 and allows any number of interface names, each followed by
        // a comma.
        assertTrue(FraudCheck.vpnDiag(app).matches("cm_vpn=0 ifaces=([^,\\s]+,)*"));
        try {
            System.setProperty("http.proxyHost", "10.0.0.1");
            // A proxy host alone is not enough; hasProxy becomes true once http.proxyPort is also
            // set.
            assertFalse(FraudCheck.hasProxy());
            System.setProperty("http.proxyPort", "8080");
            assertTrue(FraudCheck.hasProxy());
        } finally {
            // Both properties are cleared, so other tests in this JVM see no proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test public void urlRouter() {
        assertTrue(UrlRouter.handleExternal(app, "https://play.google.com/store/apps/details?id=x"));
        // Play Store links are expected to open in the com.android.vending package.
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(UrlRouter.handleExternal(app,
                "intent://h/p#Intent;scheme=https;component=com.evil/.A;SEL;component=com.evil/.B;end"));
        // For the intent: URI, the started intent is expected to carry no component, no selector
        // and the browsable category.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNull(i.getComponent());
        assertNull(i.getSelector());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A plain https link is not handled externally and starts nothing.
        assertFalse(UrlRouter.handleExternal(app, "https://offers.example/o/1"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void pushServiceShowsDataMessages() {
        PushService s = Robolectric.buildService(PushService.class).create().get();
        s.onMessageReceived(new RemoteMessage.Builder("to").addData("body", "B").build());
        // A data message without a body shows nothing, so only the first message makes a
        // notification, titled GalvoZa with the body as its text.
        s.onMessageReceived(new RemoteMessage.Builder("to").addData("x", "y").build());
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("GalvoZa B", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test public void offerTranslator() {
        String[] out = new String[1];
        // With fr as the target, the input comes back through the callback before the looper runs.
        OfferTranslator.translate("Install", "fr", t -> out[0] = t);
        assertEquals("Install", out[0]);
        assertNull(OfferTranslator.cached("Install now", "th"));
        // Thai has no cache entry at first; once the looper runs, the callback gets the translated
        // text with "now" left as is, and the cache then holds that same text.
        OfferTranslator.translate("Install now", "th", t -> out[0] = t);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ติดตั้ง now", out[0]);
        assertEquals(out[0], OfferTranslator.cached("Install now", "th"));
    }
}
