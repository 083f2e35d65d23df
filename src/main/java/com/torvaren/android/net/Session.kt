/*
 * An authenticated session with its user, expiry text and an optional location.
 */
package com.torvaren.android.net

data class Session(
    val sessionId: String,
    val user: User,
    val expiresAt: String,
    val location: Location?
)
