/*
 * Turns Chartboost interstitial SDK callbacks into calls on an ironSource InterstitialAdListener,
 * logging each one through IronLog. A load result becomes either a failure, typed as no fill or
 * internal, or a success that carries the creative id when there is one. Show errors become show
 * failures, recorded impressions become opens, and clicks and dismissals become clicks and closes.
 * Show requests and expirations are only logged.
 */
package com.ironsource.adapters.chartboost.interstitial

import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ExpirationEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog

class ChartboostInterstitialListener(private val listener: InterstitialAdListener) : InterstitialCallback {

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        val creativeId = event.adID
        IronLog.ADAPTER_CALLBACK.verbose(String.format("creativeId = %s", creativeId ?: ""))

        if (error != null) {
            IronLog.ADAPTER_CALLBACK.error(String.format("error = %s", "$error"))
            // Only NO_AD_FOUND counts as no fill; any other cache code is reported as internal,
            // along with the SDK's numeric code and the error text.
            listener.onAdLoadFailed(
                if (error.code == CacheError.Code.NO_AD_FOUND) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
                else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                error.code.errorCode,
                "$error"
            )
            // Returning here keeps a failed load from also reporting success.
            return
        }

        when {
            // A null or empty creative id gives a success with no ad data, so the map never holds
            // a blank id.
            !creativeId.isNullOrEmpty() -> {
                val adData: Map<String, Any> = mapOf("creativeId" to creativeId)
                listener.onAdLoadSuccess(adData)
            }
            else -> listener.onAdLoadSuccess()
        }
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        IronLog.ADAPTER_CALLBACK.verbose()
        error?.run {
            IronLog.ADAPTER_CALLBACK.error(String.format("error = %s", "$this"))
            // Every show error is sent with the fixed code 1000, whatever the Chartboost code is;
            // a show without an error reports nothing here.
            listener.onAdShowFailed(1000, "$this")
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Opening is reported on the recorded impression, not in onAdShown.
        listener.onAdOpened()
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        IronLog.ADAPTER_CALLBACK.verbose()
        error?.let {
            IronLog.ADAPTER_CALLBACK.verbose(String.format("clickError = %s", "$it"))
        }
        // The click is forwarded even when a click error is present; the error is only logged.
        listener.onAdClicked()
    }

    override fun onAdExpired(event: ExpirationEvent) {
        // Expiry is logged but not passed on to the listener.
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun onAdDismiss(event: DismissEvent) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
