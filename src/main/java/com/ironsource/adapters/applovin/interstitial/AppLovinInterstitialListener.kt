/*
 * Relays the AppLovin SDK's interstitial callbacks to the mediation layer's
 * InterstitialAdListener. When a load succeeds, the ad is stored on the adapter and marked
 * available before success is reported. When a load fails, availability is cleared and the code is
 * passed on with its matching error type and message. Display, click and hide events map
 * one-to-one to opened, clicked and closed, and playback events are only logged.
 */
package com.ironsource.adapters.applovin.interstitial

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.ironsource.adapters.applovin.AppLovinAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog
import java.lang.ref.WeakReference

class AppLovinInterstitialListener(
    private val listener: InterstitialAdListener,
    private val adapter: WeakReference<AppLovinInterstitialAdapter>
) :
    AppLovinAdLoadListener,
    AppLovinAdClickListener,
    AppLovinAdDisplayListener,
    AppLovinAdVideoPlaybackListener {

    override fun adReceived(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The adapter is held weakly, so once it has been collected these updates are skipped, yet
        // onAdLoadSuccess still fires; the ad is stored before it is flagged available.
        adapter.get()?.setInterstitialAd(appLovinAd)
        adapter.get()?.setInterstitialAdAvailability(true)
        listener.onAdLoadSuccess()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        val errorMessage = AppLovinAdapter.getErrorString(errorCode)
        IronLog.ADAPTER_CALLBACK.error(
            "Failed to load, errorCode = %s, errorMessage = %s".format(errorCode, errorMessage)
        )
        // Availability is cleared before the failure goes out, so a failed reload does not leave
        // an earlier ad marked ready.
        adapter.get()?.setInterstitialAdAvailability(false)
        listener.onAdLoadFailed(AppLovinAdapter.getLoadErrorType(errorCode), errorCode, errorMessage)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    /**
     * Interstitials report no start or end to the mediation listener, so both playback callbacks
     * only log.
     */
    override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun videoPlaybackEnded(
        appLovinAd: AppLovinAd,
        percentViewed: Double,
        fullyWatched: Boolean
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }
}
