package com.ironsource.adapters.vungle

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.vungle.ads.VungleError

/** Vungle helpers used by the interstitial listener. */
class VungleAdapter {
    companion object {
        /** No-fill for Vungle's no-fill code; every other error is internal. */
        fun getLoadErrorType(error: VungleError): AdapterErrorType =
            if (error.code == VungleError.NO_SERVE) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
    }
}
