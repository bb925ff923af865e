/*
 * Forwards InMobi interstitial-ad events to a mediation rewarded-video listener, so an InMobi
 * interstitial is served as a rewarded ad. Load results, impression, click, reward, display
 * failure and dismissal each trigger one listener call. Will-display, displayed and
 * left-application events are only logged. The class keeps no state beyond the listener, so
 * callbacks reach it in whatever order InMobi delivers them.
 */
package com.ironsource.adapters.inmobi.rewarded

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog

class InMobiRewardedListener(private val listener: RewardedVideoAdListener) : InterstitialAdEventListener() {

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        adMetaInfo.creativeID.let { creativeId ->
            IronLog.ADAPTER_CALLBACK.verbose(String.format("creativeId = %s", creativeId ?: ""))
            // A non-empty creative ID is sent as a one-entry extras map; a null or empty ID falls
            // through to the no-argument success call.
            creativeId?.takeIf { it.isNotEmpty() }
                ?.let {
                    listener.onAdLoadSuccess(mapOf("creativeId" to it))
                } ?: listener.onAdLoadSuccess()
        }
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        // A null message falls back to the status code's string form, so the forwarded message is
        // never null.
        val errorMessage = inMobiAdRequestStatus.message ?: inMobiAdRequestStatus.statusCode.toString()
        // Only NO_FILL maps to the no-fill type; every other status is reported as internal.
        val adapterError = if (inMobiAdRequestStatus.statusCode == InMobiAdRequestStatus.StatusCode.NO_FILL) {
            AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
        } else {
            AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }
        IronLog.ADAPTER_CALLBACK.error(
            String.format("Failed to load ad with error code: %d and message: %s",
                1000, errorMessage)
        )
        // InMobi's status code is not forwarded; the fixed code 1000 goes with the mapped type and
        // message.
        listener.onAdLoadFailed(adapterError, 1000, errorMessage)
    }

    override fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        // Opened is signalled from the impression event rather than from onAdDisplayed.
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // This callback carries no reason, so a fixed code and message are sent.
        listener.onAdShowFailed(1000, "Ad display failed")
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, params: Map<Any, Any>?) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewards: Map<Any, Any>?) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The rewards map is ignored; only the fact of the reward is forwarded.
        listener.onAdRewarded()
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

}
