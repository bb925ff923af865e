// Stand-in for the AppLovin SDK's ad, listener and error-code types: only what the adapters use.
package com.applovin.sdk

/**
 * Declares no members here, whereas the SDK's AppLovinAd exposes details such as the ad's size and
 * type.
 */
interface AppLovinAd

interface AppLovinAdLoadListener {
    fun adReceived(appLovinAd: AppLovinAd)
    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdClickListener {
    fun adClicked(appLovinAd: AppLovinAd)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(appLovinAd: AppLovinAd)
    fun adHidden(appLovinAd: AppLovinAd)
}

interface AppLovinAdVideoPlaybackListener {
    fun videoPlaybackBegan(appLovinAd: AppLovinAd)
    fun videoPlaybackEnded(appLovinAd: AppLovinAd, percentViewed: Double, fullyWatched: Boolean)
}

interface AppLovinAdRewardListener {
    fun userRewardVerified(appLovinAd: AppLovinAd, response: MutableMap<String, String>)
    fun userOverQuota(appLovinAd: AppLovinAd, response: MutableMap<String, String>)
    fun userRewardRejected(appLovinAd: AppLovinAd, response: MutableMap<String, String>)
    fun validationRequestFailed(appLovinAd: AppLovinAd, errorCode: Int)
}

object AppLovinErrorCodes {
    const val NO_FILL = 204
    const val FETCH_AD_TIMEOUT = -102
    const val NO_NETWORK = -103
    const val UNSPECIFIED_ERROR = -1
}
