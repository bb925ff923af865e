// Stand-in for the Vungle SDK's BaseAd, InterstitialAdListener and VungleError: only what the adapter uses.
package com.vungle.ads

open class BaseAd(val creativeId: String?)

class VungleError(val code: Int, val errorMessage: String) {
    companion object {
        /** The code Vungle reports when no ad is available. */
        const val NO_SERVE = 10001
    }
}

interface InterstitialAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
}
