/*
 * Relays the Vungle SDK's interstitial callbacks to the mediation listener given at construction,
 * logging each one; start and left-application events are only logged, while the other callbacks
 * each map to one listener call.
 */
package com.ironsource.adapters.vungle.interstitial

import com.ironsource.adapters.vungle.VungleAdapter
import com.ironsource.mediationsdk.logger.IronLog
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError

class VungleInterstitialListener(
    private val listener: com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
) : InterstitialAdListener {

    override fun onAdLoaded(baseAd: BaseAd) {
        val creativeId = baseAd.creativeId
        IronLog.ADAPTER_CALLBACK.verbose("creativeId = ${creativeId ?: ""}")
        // A null or empty creative id sends no ad data; otherwise it is passed under the
        // "creativeId" key.
        if (!creativeId.isNullOrEmpty()) {
            val adData = mapOf("creativeId" to creativeId)
            listener.onAdLoadSuccess(adData)
        } else {
            listener.onAdLoadSuccess()
        }
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${adError.code}, errorMessage = ${adError.errorMessage}")
        // The adapter maps the Vungle error to a load error type; the code and message pass
        // through unchanged.
        listener.onAdLoadFailed(
            VungleAdapter.getLoadErrorType(adError),
            adError.code,
            adError.errorMessage
        )
    }

    override fun onAdStart(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdImpression(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Opened is signalled on impression, not on onAdStart.
        listener.onAdOpened()
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to play, errorCode = ${adError.code}, errorMessage = ${adError.errorMessage}")
        // Play failures become show failures with the raw code and message.
        listener.onAdShowFailed(adError.code, adError.errorMessage)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdEnd(baseAd: BaseAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Closed is reported when the ad ends.
        listener.onAdClosed()
    }
}
