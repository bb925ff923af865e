/*
 * Holds the last banner passed to setBannerAd; ad is null until the first call.
 */
package com.ironsource.adapters.pangle.banner

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd

/** Keeps the loaded Pangle banner. */
class PangleBannerAdapter {
    var ad: PAGBannerAd? = null
        private set

    fun setBannerAd(ad: PAGBannerAd) { this.ad = ad }
}
