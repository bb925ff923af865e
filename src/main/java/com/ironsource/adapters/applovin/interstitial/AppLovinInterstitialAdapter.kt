package com.ironsource.adapters.applovin.interstitial

import com.applovin.sdk.AppLovinAd

/** Keeps the loaded AppLovin interstitial and whether it can be shown. */
class AppLovinInterstitialAdapter {
    var ad: AppLovinAd? = null
        private set
    var isAvailable = false
        private set

    fun setInterstitialAd(ad: AppLovinAd) { this.ad = ad }
    fun setInterstitialAdAvailability(available: Boolean) { isAvailable = available }
}
