// Example host for the adapter listeners: plays the mediation side, fires each network's events and prints what arrives.
package com.galvoza.run

import android.view.View
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinErrorCodes
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.chartboost.sdk.events.*
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.ironsource.adapters.applovin.interstitial.*
import com.ironsource.adapters.applovin.rewarded.*
import com.ironsource.adapters.chartboost.interstitial.ChartboostInterstitialListener
import com.ironsource.adapters.inmobi.rewarded.InMobiRewardedListener
import com.ironsource.adapters.pangle.banner.*
import com.ironsource.adapters.pangle.interstitial.*
import com.ironsource.adapters.vungle.interstitial.VungleInterstitialListener
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import java.lang.ref.WeakReference
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdapterExample {
    /** The mediation side: prints every callback it receives. */
    private class Host(private val network: String) :
        InterstitialAdListener, RewardedVideoAdListener, BannerAdListener {
        private fun say(what: String) = println("[$network] $what")
        override fun onAdLoadSuccess() = say("load success")
        override fun onAdLoadSuccess(adData: Map<String, Any>) = say("load success, data $adData")
        override fun onAdLoadSuccess(adView: View, layoutParams: FrameLayout.LayoutParams) =
            say("load success, ${adView.javaClass.simpleName} ${layoutParams.width}x${layoutParams.height}")
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) =
            say("load failed: $errorType, code $errorCode, \"$errorMessage\"")
        override fun onAdOpened() = say("opened")
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) = say("show failed: $errorCode \"$errorMessage\"")
        override fun onAdStarted() = say("started")
        override fun onAdEnded() = say("ended")
        override fun onAdRewarded() = say("rewarded")
        override fun onAdClicked() = say("clicked")
        override fun onAdClosed() = say("closed")
    }

    @Test
    fun run() {
        val al = object : AppLovinAd {}
        val alInter = AppLovinInterstitialAdapter()
        with(AppLovinInterstitialListener(Host("AppLovin interstitial"), WeakReference(alInter))) {
            adReceived(al)
            println("  adapter: ad=${alInter.ad != null} available=${alInter.isAvailable}")
            failedToReceiveAd(AppLovinErrorCodes.NO_FILL)
            adDisplayed(al); adClicked(al); adHidden(al)
        }

        val alRewarded = AppLovinRewardedAdapter()
        with(AppLovinRewardedListener(Host("AppLovin rewarded"), WeakReference(alRewarded))) {
            adReceived(al)
            println("  adapter: ad=${alRewarded.ad != null} available=${alRewarded.isAvailable}")
            failedToReceiveAd(AppLovinErrorCodes.NO_FILL)
            adDisplayed(al); videoPlaybackBegan(al); adClicked(al)
            videoPlaybackEnded(al, 100.0, true); adHidden(al)
        }

        with(ChartboostInterstitialListener(Host("Chartboost interstitial"))) {
            onAdLoaded(CacheEvent("cb-creative"), null)
            onAdLoaded(CacheEvent(null), CacheError(CacheError.Code.NO_AD_FOUND))
            onImpressionRecorded(ImpressionEvent()); onAdClicked(ClickEvent(), null); onAdDismiss(DismissEvent())
        }

        val im = InMobiInterstitial()
        with(InMobiRewardedListener(Host("InMobi rewarded"))) {
            onAdLoadSucceeded(im, AdMetaInfo("im-creative"))
            onAdLoadFailed(im, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL))
            onAdImpression(im); onAdClicked(im, null)
            onRewardsUnlocked(im, mapOf<Any, Any>("coins" to 10)); onAdDismissed(im)
        }

        val banner = PAGBannerAd(View(RuntimeEnvironment.getApplication()))
        val pBanner = PangleBannerAdapter()
        with(PangleBannerListener(Host("Pangle banner"), WeakReference(pBanner), FrameLayout.LayoutParams(320, 50))) {
            onAdLoaded(banner)
            println("  adapter: ad=${pBanner.ad != null}")
            onError(20001, "no fill")
        }
        // Show, click and dismiss come through the listener the adapter attached to the ad.
        banner.interactionListener?.run { onAdShowed(); onAdClicked(); onAdDismissed() }

        val pInter = PangleInterstitialAdapter()
        with(PangleInterstitialListener(Host("Pangle interstitial"), WeakReference(pInter))) {
            onAdLoaded(PAGInterstitialAd())
            println("  adapter: ad=${pInter.ad != null} available=${pInter.isAvailable}")
            onError(20001, "no fill")
            onAdShowed(); onAdClicked(); onAdDismissed()
        }

        val vg = BaseAd("vg-creative")
        with(VungleInterstitialListener(Host("Vungle interstitial"))) {
            onAdLoaded(vg)
            onAdFailedToLoad(vg, VungleError(VungleError.NO_SERVE, "no ad available"))
            onAdImpression(vg); onAdClicked(vg); onAdEnd(vg)
        }
    }
}
