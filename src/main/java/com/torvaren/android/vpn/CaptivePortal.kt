package com.torvaren.android.vpn

/** How long protection stays paused for a captive-portal sign-in. */
object CaptivePortal {

    const val PAUSE_MS = 5 * 60_000L

    fun isPauseOver(pausedAt: Long, now: Long): Boolean = now - pausedAt >= PAUSE_MS
}
