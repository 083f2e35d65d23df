package com.torvaren.android.vpn

import com.torvaren.android.net.ApiException
import com.torvaren.android.net.Server
import com.torvaren.android.net.generated.ServerStatus

/** How often and where a failed connection attempt is tried again. */
object RetryPolicy {

    const val MAX_ATTEMPTS = 3
    private const val BASE_DELAY_MS = 1_000L

    /**
     * [attempt] is the number of the attempt that just failed, from 1. Failures other than
     * [ApiException] count as retryable.
     */
    fun decide(failure: Throwable, attempt: Int, fallback: List<Server>): RetryDecision {
        if (failure is ApiException && !failure.retryable) return RetryDecision.GiveUp
        if (attempt >= MAX_ATTEMPTS) return RetryDecision.GiveUp
        // Each retry takes the next usable server in turn; a full one is passed over.
        val usable = fallback.filter { it.status != ServerStatus.NEAR_CAPACITY }
        val server = if (usable.isEmpty()) null else usable[(attempt - 1) % usable.size]
        // The wait doubles with each attempt.
        return RetryDecision.Retry(BASE_DELAY_MS shl (attempt - 1), server)
    }
}
