package com.ironsource.adapters.applovin.rewarded

import com.applovin.sdk.AppLovinAd

/** Keeps the loaded AppLovin rewarded ad and whether it can be shown. */
class AppLovinRewardedAdapter {
    var ad: AppLovinAd? = null
        private set
    var isAvailable = false
        private set

    fun setLoadedAppLovinAd(ad: AppLovinAd) { this.ad = ad }
    fun setRewardedAdAvailability(available: Boolean) { isAvailable = available }
}
