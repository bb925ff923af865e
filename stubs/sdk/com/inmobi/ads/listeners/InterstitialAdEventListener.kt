// Stand-in for the InMobi SDK's InterstitialAdEventListener: only the callbacks the adapter listener overrides.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial

abstract class InterstitialAdEventListener {
    open fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdWillDisplay(inMobiInterstitial: InMobiInterstitial) {}
    open fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {}
    open fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {}
    open fun onAdClicked(inMobiInterstitial: InMobiInterstitial, params: Map<Any, Any>?) {}
    open fun onUserLeftApplication(inMobiInterstitial: InMobiInterstitial) {}
    open fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, rewards: Map<Any, Any>?) {}
    open fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {}
}
