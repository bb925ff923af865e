// Stand-in for the Pangle SDK's PAGInterstitialAd and interstitial listeners: only what the adapter listener uses.
package com.bytedance.sdk.openadsdk.api.interstitial

class PAGInterstitialAd

interface PAGInterstitialAdLoadListener {
    fun onError(code: Int, message: String)
    fun onAdLoaded(interstitialAd: PAGInterstitialAd)
}

interface PAGInterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}
