package com.torvaren.android.vpn

import com.torvaren.android.net.Server

/** What [RetryPolicy] says after a failed attempt. */
sealed class RetryDecision {
    object GiveUp : RetryDecision()

    /** Try again after [delayMs], at [server]'s location, or on the same terms when null. */
    data class Retry(val delayMs: Long, val server: Server?) : RetryDecision()
}
