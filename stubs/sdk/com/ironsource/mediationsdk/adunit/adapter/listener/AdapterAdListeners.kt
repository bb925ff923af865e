// Stand-in for the LevelPlay SDK's adapter ad listeners: only the calls the adapter listeners make.
package com.ironsource.mediationsdk.adunit.adapter.listener

import android.view.View
import android.widget.FrameLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

interface InterstitialAdListener {
    fun onAdLoadSuccess()
    fun onAdLoadSuccess(adData: Map<String, Any>)
    fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String)
    fun onAdOpened()
    fun onAdShowFailed(errorCode: Int, errorMessage: String)
    fun onAdClicked()
    fun onAdClosed()
}

interface RewardedVideoAdListener {
    fun onAdLoadSuccess()
    fun onAdLoadSuccess(adData: Map<String, Any>)
    fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String)
    fun onAdOpened()
    fun onAdShowFailed(errorCode: Int, errorMessage: String)
    fun onAdStarted()
    fun onAdEnded()
    fun onAdRewarded()
    fun onAdClicked()
    fun onAdClosed()
}

interface BannerAdListener {
    fun onAdLoadSuccess(adView: View, layoutParams: FrameLayout.LayoutParams)
    fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String)
    fun onAdOpened()
    fun onAdClicked()
}
