package com.torvaren.android.vpn

/** When the app may connect on its own. */
object AutoConnect {

    /** After giving up, auto-connect waits this long before it tries again. */
    const val ERROR_BACKOFF_MS = 60_000L

    fun shouldConnect(
        autoConnect: Boolean,
        signedIn: Boolean,
        disconnectedByUser: Boolean,
        state: ConnectionStatus,
        msSinceLastError: Long,
    ): Boolean {
        if (!autoConnect || !signedIn || disconnectedByUser) return false
        return when (state.state) {
            ConnectionState.DISCONNECTED -> true
            ConnectionState.ERROR -> msSinceLastError >= ERROR_BACKOFF_MS
            else -> false
        }
    }
}
