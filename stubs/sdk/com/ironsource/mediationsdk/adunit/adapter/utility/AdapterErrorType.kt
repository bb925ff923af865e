// Stand-in for the LevelPlay SDK's AdapterErrorType: only the values the adapters report.
package com.ironsource.mediationsdk.adunit.adapter.utility

enum class AdapterErrorType { ADAPTER_ERROR_TYPE_NO_FILL, ADAPTER_ERROR_TYPE_INTERNAL }
