// Stand-in for the LevelPlay SDK's IronLog: only the adapter-callback logger the listeners use.
package com.ironsource.mediationsdk.logger

import android.util.Log

enum class IronLog {
    ADAPTER_CALLBACK;

    fun verbose() = log(Log.VERBOSE, "")
    fun verbose(message: String) = log(Log.VERBOSE, message)
    fun error(message: String) = log(Log.ERROR, message)

    // Frame 2 is whoever called verbose()/error(); its class and method prefix the message.
    private fun log(priority: Int, message: String) {
        val caller = Throwable().stackTrace.getOrNull(2)
        val where = caller?.run { "${className.substringAfterLast('.')}.$methodName" } ?: "?"
        Log.println(priority, name, if (message.isEmpty()) where else "$where: $message")
    }
}
