// Stand-in for the InMobi SDK's AdMetaInfo, InMobiAdRequestStatus and InMobiInterstitial: only what the adapter listener reads.
package com.inmobi.ads

class AdMetaInfo(val creativeID: String?)

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String? = null) {
    enum class StatusCode { NO_FILL, INTERNAL_ERROR }
}

class InMobiInterstitial
