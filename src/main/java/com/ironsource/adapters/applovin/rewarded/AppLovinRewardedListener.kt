/*
 * Relays the AppLovin SDK's rewarded-video callbacks to the mediation layer's
 * RewardedVideoAdListener, keeping the adapter's loaded ad and availability in step. A successful
 * load stores the ad and marks it available, and a failed one clears availability and passes on
 * the translated error. Playback start and end map to onAdStarted and onAdEnded. The reward is
 * granted from the playback-ended callback alone, because the reward-verification callbacks only
 * log.
 */
package com.ironsource.adapters.applovin.rewarded

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.ironsource.adapters.applovin.AppLovinAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import java.lang.ref.WeakReference

class AppLovinRewardedListener(
    private val listener: RewardedVideoAdListener,
    private val adapter: WeakReference<AppLovinRewardedAdapter>
) :
    AppLovinAdLoadListener,
    AppLovinAdClickListener,
    AppLovinAdDisplayListener,
    AppLovinAdVideoPlaybackListener,
    AppLovinAdRewardListener {

    override fun adReceived(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The adapter is reached through a weak reference, so if it has been collected the ad and
        // availability are not recorded, but success is still reported to the listener.
        adapter.get()?.setLoadedAppLovinAd(appLovinAd)
        adapter.get()?.setRewardedAdAvailability(true)
        listener.onAdLoadSuccess()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        val errorMessage = AppLovinAdapter.getErrorString(errorCode)
        IronLog.ADAPTER_CALLBACK.error(
            "Failed to load, errorCode = %s, errorMessage = %s".format(errorCode, errorMessage)
        )
        // Availability is cleared first, so a failed load never leaves a stale ad marked as ready
        // to show.
        adapter.get()?.setRewardedAdAvailability(false)
        listener.onAdLoadFailed(AppLovinAdapter.getLoadErrorType(errorCode), errorCode, errorMessage)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdStarted()
    }

    override fun videoPlaybackEnded(
        appLovinAd: AppLovinAd,
        percentViewed: Double,
        isFullyWatched: Boolean
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdEnded()

        // Only the SDK's fully-watched flag counts, and percentViewed is ignored; a video that
        // ends at 99% with the flag false gets onAdEnded but no onAdRewarded. onAdEnded always
        // comes before onAdRewarded.
        if (isFullyWatched) {
            listener.onAdRewarded()
        }
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    /**
     * Results of reward verification, whether verified, over quota, rejected or a failed request,
     * are only logged and never change whether onAdRewarded fires.
     */
    override fun userRewardVerified(
        appLovinAd: AppLovinAd,
        response: MutableMap<String, String>
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun userOverQuota(appLovinAd: AppLovinAd, response: MutableMap<String, String>) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun userRewardRejected(appLovinAd: AppLovinAd, response: MutableMap<String, String>) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    override fun validationRequestFailed(appLovinAd: AppLovinAd, errorCode: Int) {
        IronLog.ADAPTER_CALLBACK.verbose()
    }
}
