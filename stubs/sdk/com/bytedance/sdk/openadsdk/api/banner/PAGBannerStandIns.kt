// Stand-in for the Pangle SDK's PAGBannerAd and banner listeners: only what the adapter listener uses.
package com.bytedance.sdk.openadsdk.api.banner

import android.view.View

class PAGBannerAd(val bannerView: View) {
    /** The listener last attached with setAdInteractionListener; show and click events go through it. */
    var interactionListener: PAGBannerAdInteractionListener? = null
        private set

    fun setAdInteractionListener(listener: PAGBannerAdInteractionListener) {
        interactionListener = listener
    }
}

interface PAGBannerAdLoadListener {
    fun onError(code: Int, message: String)
    fun onAdLoaded(bannerAd: PAGBannerAd)
}

interface PAGBannerAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}
