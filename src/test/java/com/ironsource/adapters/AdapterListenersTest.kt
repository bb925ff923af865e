/*
 * Tests the mediation adapter listeners for AppLovin, Chartboost, InMobi, Pangle and Vungle by
 * calling each network-side callback directly and comparing what reaches the mediation side.
 * Recorder implements the interstitial, rewarded and banner listener interfaces at once and turns
 * each callback into a short string, so every test ends with one comparison of the whole call
 * sequence. Where a listener holds its adapter through a WeakReference, the test also checks the
 * ad and the availability stored on the adapter.
 */
package com.ironsource.adapters

import android.view.View
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinErrorCodes
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiInterstitial
import com.ironsource.adapters.applovin.interstitial.*
import com.ironsource.adapters.applovin.rewarded.*
import com.ironsource.adapters.chartboost.interstitial.ChartboostInterstitialListener
import com.ironsource.adapters.inmobi.rewarded.InMobiRewardedListener
import com.ironsource.adapters.pangle.banner.*
import com.ironsource.adapters.pangle.interstitial.*
import com.ironsource.adapters.vungle.interstitial.VungleInterstitialListener
import com.ironsource.mediationsdk.adunit.adapter.listener.*
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdapterListenersTest {
    /** Mediation side: records each callback as a short line. */
    private class Recorder : InterstitialAdListener, RewardedVideoAdListener, BannerAdListener {
        val calls = mutableListOf<String>()
        var view: View? = null
        override fun onAdLoadSuccess() { calls += "loaded" }
        override fun onAdLoadSuccess(adData: Map<String, Any>) { calls += "loaded $adData" }
        /**
         * The banner load keeps the view for the Pangle banner check and records the same word as
         * the other load callbacks.
         */
        override fun onAdLoadSuccess(adView: View, layoutParams: FrameLayout.LayoutParams) { view = adView; calls += "loaded" }
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) {
            // Each error is recorded as the type without its ADAPTER_ERROR_TYPE_ prefix, then the
            // code and the message, for example NO_FILL 204 No fill.
            calls += "${errorType.name.removePrefix("ADAPTER_ERROR_TYPE_")} $errorCode $errorMessage"
        }
        override fun onAdOpened() { calls += "opened" }
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) { calls += "showFailed" }
        override fun onAdStarted() { calls += "started" }
        override fun onAdEnded() { calls += "ended" }
        override fun onAdRewarded() { calls += "rewarded" }
        override fun onAdClicked() { calls += "clicked" }
        override fun onAdClosed() { calls += "closed" }
    }

    /**
     * JUnit makes a new test class instance for each test, so each test starts with an empty call
     * list.
     */
    private val rec = Recorder()
    /**
     * Only this object's identity is checked, through assertSame.
     */
    private val alAd = object : AppLovinAd {}

    @Test fun appLovinInterstitial_storesAdMapsNoFillAndStillReportsWithoutAdapter() {
        val adapter = AppLovinInterstitialAdapter()
        val l = AppLovinInterstitialListener(rec, WeakReference(adapter))
        l.adReceived(alAd)
        assertSame(alAd, adapter.ad); assertTrue(adapter.isAvailable)
        // No fill clears availability and is reported as NO_FILL with code 204.
        l.failedToReceiveAd(AppLovinErrorCodes.NO_FILL)
        assertFalse(adapter.isAvailable)
        // No network is reported as INTERNAL with code -103.
        l.failedToReceiveAd(AppLovinErrorCodes.NO_NETWORK)
        // With the adapter reference empty, the load is still reported.
        AppLovinInterstitialListener(rec, WeakReference(null)).adReceived(alAd)
        assertEquals(listOf("loaded", "NO_FILL 204 No fill", "INTERNAL -103 No network", "loaded"), rec.calls)
    }

    @Test fun appLovinRewarded_storesAdRewardsOnlyFullWatchAndMapsErrors() {
        val adapter = AppLovinRewardedAdapter()
        val l = AppLovinRewardedListener(rec, WeakReference(adapter))
        l.adReceived(alAd)
        assertSame(alAd, adapter.ad); assertTrue(adapter.isAvailable)
        // A full watch gives ended and then rewarded; 99 percent without completion gives only
        // ended.
        l.videoPlaybackEnded(alAd, 100.0, true)
        l.videoPlaybackEnded(alAd, 99.0, false)
        l.failedToReceiveAd(AppLovinErrorCodes.NO_FILL)
        // A fetch timeout is reported as INTERNAL -102.
        l.failedToReceiveAd(AppLovinErrorCodes.FETCH_AD_TIMEOUT)
        assertFalse(adapter.isAvailable)
        assertEquals(listOf("loaded", "ended", "rewarded", "ended", "NO_FILL 204 No fill",
            "INTERNAL -102 Ad request timed out"), rec.calls)
    }

    @Test fun chartboost_passesCreativeIdAndMapsCacheErrorsWithoutSuccess() {
        val l = ChartboostInterstitialListener(rec)
        // A non-empty creative id is passed on as creativeId data; an empty one goes through the
        // plain load callback.
        l.onAdLoaded(CacheEvent("cr-1"), null)
        l.onAdLoaded(CacheEvent(""), null)
        // When the load event comes with an error, only a failure is recorded: NO_AD_FOUND as
        // NO_FILL with code 1, INTERNAL as INTERNAL with code 0, each with the error's text as the
        // message.
        l.onAdLoaded(CacheEvent("cr-2"), CacheError(CacheError.Code.NO_AD_FOUND))
        l.onAdLoaded(CacheEvent(null), CacheError(CacheError.Code.INTERNAL))
        assertEquals(listOf("loaded {creativeId=cr-1}", "loaded", "NO_FILL 1 CacheError(code=NO_AD_FOUND)",
            "INTERNAL 0 CacheError(code=INTERNAL)"), rec.calls)
    }

    @Test fun inMobi_mapsStatusWithCode1000AndRewardsOnUnlock() {
        val l = InMobiRewardedListener(rec)
        val ad = InMobiInterstitial()
        l.onAdLoadSucceeded(ad, AdMetaInfo("cr-3"))
        l.onAdLoadSucceeded(ad, AdMetaInfo(null))
        // Every InMobi failure carries code 1000; the message is the status name when the status
        // has no message of its own, and that message otherwise.
        l.onAdLoadFailed(ad, InMobiAdRequestStatus(StatusCode.NO_FILL))
        l.onAdLoadFailed(ad, InMobiAdRequestStatus(StatusCode.INTERNAL_ERROR, "boom"))
        // A null rewards map still counts as a reward.
        l.onRewardsUnlocked(ad, null)
        assertEquals(listOf("loaded {creativeId=cr-3}", "loaded", "NO_FILL 1000 NO_FILL", "INTERNAL 1000 boom",
            "rewarded"), rec.calls)
    }

    @Test fun pangleBanner_storesAdAttachesItselfAndMaps20001() {
        val adapter = PangleBannerAdapter()
        val l = PangleBannerListener(rec, WeakReference(adapter), FrameLayout.LayoutParams(320, 50))
        val ad = PAGBannerAd(View(RuntimeEnvironment.getApplication()))
        l.onAdLoaded(ad)
        // The listener stores the ad, attaches itself as the ad's interaction listener and hands
        // the banner view to the mediation side.
        assertSame(ad, adapter.ad); assertSame(l, ad.interactionListener); assertSame(ad.bannerView, rec.view)
        // 20001 is reported as no fill; any other code, here 40000, is reported as internal.
        l.onError(20001, "no ad")
        l.onError(40000, "bad")
        assertEquals(listOf("loaded", "NO_FILL 20001 no ad", "INTERNAL 40000 bad"), rec.calls)
    }

    @Test fun pangleInterstitial_storesAdAndClearsAvailabilityOnError() {
        val adapter = PangleInterstitialAdapter()
        val l = PangleInterstitialListener(rec, WeakReference(adapter))
        val ad = PAGInterstitialAd()
        l.onAdLoaded(ad)
        assertSame(ad, adapter.ad); assertTrue(adapter.isAvailable)
        // The error clears the availability that the load set.
        l.onError(20001, "no ad")
        assertFalse(adapter.isAvailable)
        l.onError(-1, "bad")
        assertEquals(listOf("loaded", "NO_FILL 20001 no ad", "INTERNAL -1 bad"), rec.calls)
    }

    @Test fun vungle_passesCreativeIdAndMapsNoServe() {
        val l = VungleInterstitialListener(rec)
        l.onAdLoaded(BaseAd("cr-4"))
        l.onAdLoaded(BaseAd(null))
        // NO_SERVE is expected as NO_FILL with code 10001, while code 500 stays INTERNAL 500.
        l.onAdFailedToLoad(BaseAd(null), VungleError(VungleError.NO_SERVE, "no serve"))
        l.onAdFailedToLoad(BaseAd(null), VungleError(500, "server"))
        assertEquals(listOf("loaded {creativeId=cr-4}", "loaded", "NO_FILL 10001 no serve", "INTERNAL 500 server"),
            rec.calls)
    }
}
