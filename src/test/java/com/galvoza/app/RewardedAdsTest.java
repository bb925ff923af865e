/*
 * Checks the order in which RewardedAds serves LevelPlay, AdMob and Unity Ads under the saved ad
 * network settings, and checks UnityAdsDirect on its own. Settings go in through AdNetworks.save
 * and are reset to an empty object after each test; idle runs the main looper so posted loads and
 * callbacks complete. The network that served each show is traced through the AdMob ad's
 * verification custom data, read by reflection, and through PlayerMetaData's committed server id,
 * both in the form user~placement.
 */
package com.galvoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.unity3d.ads.metadata.PlayerMetaData;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RewardedAds and UnityAdsDirect against the ad SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    MainActivity act;
    RewardedAds ads;

    @Before public void start() {
        // An unreachable host keeps the activity's own ad settings fetch from answering.
        RuntimeEnvironment.getApplication().getSharedPreferences("twcfg", 0).edit().putString("home_host", "localhost:1").commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ads = new RewardedAds(act);
    }

    @After public void reset() { AdNetworks.save(act, new JSONObject()); }

    void settings(String json) throws Exception { AdNetworks.save(act, new JSONObject(json)); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    RewardedAd admobAd() throws Exception {
        // admobAd is private, so it is read by reflection; renaming the field makes this throw
        // NoSuchFieldException.
        Field f = RewardedAds.class.getDeclaredField("admobAd");
        f.setAccessible(true);
        return (RewardedAd) f.get(ads);
    }

    @Test public void levelPlayThenAdmobThenUnityOnce() throws Exception {
        settings("{\"levelplay\":{\"app_key\":\"k\",\"unit\":\"u\"},\"admob\":{\"app_id\":\"a\",\"unit\":\"au\"},"
                + "\"unityads\":{\"game_id\":\"g\",\"unit\":\"rv\"}}");
        ads.init("u1");
        idle();
        // Snapshots taken before any show, so each later show can be traced to the network that
        // served it.
        RewardedAd admob = admobAd();
        String sid = PlayerMetaData.committedServerId();
        // The first show is expected to go to LevelPlay: neither the AdMob ad nor the Unity server
        // id changes.
        assertTrue(ads.show(act, "u1", "offer"));
        assertSame(admob, admobAd());
        assertEquals(sid, PlayerMetaData.committedServerId());
        // A blank placement becomes daily in the AdMob custom data.
        assertTrue(ads.show(act, "u1", " "));
        assertEquals("u1~daily", admob.getServerSideVerificationOptions().getCustomData());
        // The third show goes to Unity with the vip placement.
        assertTrue(ads.show(act, "u1", "vip"));
        assertEquals("u1~vip", PlayerMetaData.committedServerId());
        // Each network was loaded once and all three have been used, so a fourth show is refused.
        assertFalse(ads.show(act, "u1", "vip"));
        idle();
        WebView web = act.findViewById(R.id.webview);
        // Once the looper runs, the page's last evaluated script is expected to be the rewarded
        // event with an empty value.
        assertEquals("window.onNative&&onNative('rewarded','')", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void unityServerIdDefaultsToDaily() throws Exception {
        settings("{\"unityads\":{\"game_id\":\"g\",\"unit\":\"rv\"}}");
        UnityAdsDirect unity = new UnityAdsDirect(act);
        unity.loadOnce();
        idle();
        // A null placement gives u2~daily.
        assertTrue(unity.show(act, "u2", null));
        assertEquals("u2~daily", PlayerMetaData.committedServerId());
    }

    @Test public void levelPlayOffAndNotConfigured() throws Exception {
        settings("{\"admob\":{\"app_id\":\"a\",\"unit\":\"au\"}}");
        // AdMob alone counts as configured; LevelPlay is absent from these settings.
        assertTrue(ads.configured());
        ads.init("u1");
        idle();
        // The first show right after init is expected to fail, and a show after one more idle is
        // expected to succeed.
        assertFalse(ads.show(act, "u1", "offer"));
        idle();
        assertTrue(ads.show(act, "u1", "offer"));
        settings("{\"other\":{}}");
        // Settings that name only an unknown network leave a fresh RewardedAds unconfigured.
        assertFalse(new RewardedAds(act).configured());
    }
}
