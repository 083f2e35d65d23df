package com.torvaren.android.net

/**
 * The result of a successful [ApiClient.login]: the session token issued for this device, its
 * expiry, and the session.
 */
data class LoginResult(
    val sessionToken: String,
    val expiresAt: String,
    val session: Session,
)
