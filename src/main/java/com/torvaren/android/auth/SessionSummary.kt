package com.torvaren.android.auth

/** What the UI knows about the current session without another network call. */
data class SessionSummary(
    val sessionId: String,
    val expiresAt: String,
    val locationName: String?,
)
