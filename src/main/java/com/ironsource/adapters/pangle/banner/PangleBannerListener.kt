/*
 * Bridges Pangle banner load and interaction callbacks to the mediation BannerAdListener. One
 * instance is both the load listener and, once an ad loads, that ad's interaction listener, so
 * failures, the loaded view, shows and clicks all reach the same mediation listener. The adapter
 * is held weakly and receives the loaded ad, and the layout params given at construction go along
 * with the banner view.
 */
package com.ironsource.adapters.pangle.banner

import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog

import java.lang.ref.WeakReference

class PangleBannerListener(
    private val listener: BannerAdListener,
    private val adapter: WeakReference<PangleBannerAdapter>,
    private val layoutParams: FrameLayout.LayoutParams
) : PAGBannerAdLoadListener, PAGBannerAdInteractionListener {

    override fun onError(code: Int, message: String) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load - error code = %s, message = %s"
            .format(code, message))

        // 20001 is reported as a no-fill
        val errorType = when (code) {
            20001 -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }
        listener.onAdLoadFailed(errorType, code, message)
    }

    override fun onAdLoaded(bannerAd: PAGBannerAd) {
        IronLog.ADAPTER_CALLBACK.verbose()

        // If the adapter has been garbage-collected, get() yields null and the ad is not stored,
        // yet success is still reported below.
        adapter.get()?.setBannerAd(bannerAd)
        // Interaction callbacks are wired only here, so show and click events can arrive only
        // after a successful load.
        bannerAd.setAdInteractionListener(this)

        listener.onAdLoadSuccess(bannerAd.bannerView, layoutParams)
    }

    override fun onAdShowed() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked() {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    /**
     * Dismissal is only logged; nothing is forwarded to listener.
     */
    override fun onAdDismissed() {
        IronLog.ADAPTER_CALLBACK.verbose()
    }
}
