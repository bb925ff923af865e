package com.ironsource.adapters.applovin

import com.applovin.sdk.AppLovinErrorCodes
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

/** AppLovin helpers shared by the interstitial and rewarded listeners. */
class AppLovinAdapter {
    companion object {
        /** A readable message for an AppLovin load error code. */
        fun getErrorString(errorCode: Int): String = when (errorCode) {
            AppLovinErrorCodes.NO_FILL -> "No fill"
            AppLovinErrorCodes.FETCH_AD_TIMEOUT -> "Ad request timed out"
            AppLovinErrorCodes.NO_NETWORK -> "No network"
            AppLovinErrorCodes.UNSPECIFIED_ERROR -> "Unspecified error"
            else -> "Unknown error"
        }

        /** No-fill for AppLovin's no-fill code; every other code is internal. */
        fun getLoadErrorType(errorCode: Int): AdapterErrorType =
            if (errorCode == AppLovinErrorCodes.NO_FILL) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
    }
}
