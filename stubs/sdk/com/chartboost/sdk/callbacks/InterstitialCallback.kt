// Stand-in for the Chartboost SDK's InterstitialCallback: only the callbacks the adapter listener overrides.
package com.chartboost.sdk.callbacks

import com.chartboost.sdk.events.*

interface InterstitialCallback {
    fun onAdLoaded(event: CacheEvent, error: CacheError?)
    fun onAdRequestedToShow(event: ShowEvent)
    fun onAdShown(event: ShowEvent, error: ShowError?)
    fun onImpressionRecorded(event: ImpressionEvent)
    fun onAdClicked(event: ClickEvent, error: ClickError?)
    fun onAdExpired(event: ExpirationEvent)
    fun onAdDismiss(event: DismissEvent)
}
