package com.ironsource.adapters.pangle.interstitial

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd

/** Keeps the loaded Pangle interstitial and whether it can be shown. */
class PangleInterstitialAdapter {
    var ad: PAGInterstitialAd? = null
        private set
    var isAvailable = false
        private set

    fun setInterstitialAd(ad: PAGInterstitialAd) { this.ad = ad }
    fun setInterstitialAdAvailability(available: Boolean) { isAvailable = available }
}
