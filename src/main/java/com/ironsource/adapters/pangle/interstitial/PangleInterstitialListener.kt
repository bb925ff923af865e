/*
 * Bridges Pangle interstitial load and interaction callbacks to the mediation
 * InterstitialAdListener, keeping the weakly held adapter's stored ad and availability flag in
 * step. A load error clears availability before failure is reported, and a successful load stores
 * the ad and sets availability before success is reported, so the adapter's state is already
 * current when the mediation layer reacts. Show, click and dismiss events pass straight through as
 * opened, clicked and closed.
 */
package com.ironsource.adapters.pangle.interstitial

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog

import java.lang.ref.WeakReference

class PangleInterstitialListener(
    private val listener: InterstitialAdListener,
    private val adapter: WeakReference<PangleInterstitialAdapter>
) : PAGInterstitialAdLoadListener, PAGInterstitialAdInteractionListener {
    override fun onError(code: Int, message: String) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load - error code = %s, message = %s"
            .format(code, message))
        // Skipped if the adapter has been garbage-collected; the failure is still reported.
        adapter.get()?.setInterstitialAdAvailability(false)
        // 20001 is reported as a no-fill
        val errorType = when (code) {
            20001 -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }

        listener.onAdLoadFailed(errorType, code, message)
    }

    override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Each get() is a separate lookup, so the adapter could be collected between these two
        // calls; both are null-safe and success is reported either way.
        adapter.get()?.setInterstitialAd(interstitialAd)
        adapter.get()?.setInterstitialAdAvailability(true)
        listener.onAdLoadSuccess()
    }

    override fun onAdShowed() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
