// Stand-in for the Chartboost SDK's event and error types: only what the adapter listener reads.
package com.chartboost.sdk.events

class CacheEvent(val adID: String?)
class ShowEvent
class ImpressionEvent
class ClickEvent
class ExpirationEvent
class DismissEvent

data class CacheError(val code: Code) {
    enum class Code(val errorCode: Int) { INTERNAL(0), NO_AD_FOUND(1) }
}

data class ShowError(val message: String)
data class ClickError(val message: String)
