package com.torvaren.android.auth

import com.torvaren.android.logging.TechLog
import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.ApiException
import com.torvaren.android.net.Session
import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.net.generated.UserStatus
import com.torvaren.android.security.DeviceIdentity
import com.torvaren.android.security.KeyVault
import com.torvaren.android.settings.KeyValueStore

/**
 * Sign-in, sign-out, and knowing whether there is a live session.
 *
 * The returned bearer token is stored in the key vault before the session details are
 * remembered.
 */
class AuthRepository(
    private val api: ApiClient,
    private val keyVault: KeyVault,
    private val deviceIdentity: DeviceIdentity,
    private val store: KeyValueStore,
    private val log: TechLog,
) {

    /**
     * Depends only on the stored token, not on the remembered session id.
     */
    fun isSignedIn(): Boolean = keyVault.sessionToken() != null

    /** Null when there is no stored session. Says nothing about whether the server still accepts it. */
    fun currentSession(): SessionSummary? {
        val id = store.getString(KEY_SESSION_ID) ?: return null
        return SessionSummary(
            sessionId = id,
            expiresAt = store.getString(KEY_EXPIRES_AT) ?: "",
            locationName = store.getString(KEY_LOCATION_NAME),
        )
    }

    /** Signs in and stores the session. @throws ApiException when the input is blank, the sign-in fails or the account is blocked. */
    fun signIn(username: String, password: String, deviceName: String? = null): SessionSummary {
        val u = username.trim()
        // The username is trimmed but the password is checked and sent exactly as typed.
        if (u.isEmpty() || password.isEmpty()) {
            throw ApiException(ErrorCode.INVALID_REQUEST, "enter your username and password", status = 400)
        }

        val result = api.login(u, password, deviceIdentity.deviceKey(), deviceName)

        // Checked before anything is stored, so a blocked account leaves no token behind and
        // isSignedIn stays false.
        if (result.session.user.status == UserStatus.BLOCKED) {
            throw ApiException(
                ErrorCode.USER_BLOCKED,
                result.session.user.blockedReason ?: "account is blocked",
                status = 403,
            )
        }

        keyVault.storeSessionToken(result.sessionToken)
        // Registered right away so any later log line that contains the token is redacted.
        log.registerSecret(result.sessionToken)
        remember(result.session)
        log.info(TAG, "signed in, session=${result.session.sessionId}")
        // remember has just written the session id, so null is not expected here.
        return checkNotNull(currentSession())
    }

    /**
     * Tells the server first, then clears local state — whether or not that call fails.
     */
    fun signOut() {
        try {
            api.logout()
        } catch (e: ApiException) {
            // Only ApiException is caught; anything else propagates, though finally still clears
            // local state.
            if (e.requiresLogin) {
                // Already gone. Exactly what logging out wants.
            } else {
                log.error(TAG, "logout call failed, clearing locally", e)
            }
        } finally {
            clearLocalSession()
        }
    }

    /** The server no longer accepts the session: clear local state without a network call. */
    fun onSessionLost() {
        log.info(TAG, "session is no longer valid, signing out locally")
        clearLocalSession()
    }

    /** Re-reads the session from the server. */
    fun refreshSession(): SessionSummary {
        val profile = api.session()
        // A blocked account throws here without clearing the local session.
        if (profile.user.status == UserStatus.BLOCKED) {
            throw ApiException(
                ErrorCode.USER_BLOCKED,
                profile.user.blockedReason ?: "account is blocked",
                status = 403,
            )
        }
        remember(profile)
        return checkNotNull(currentSession())
    }

    private fun remember(session: Session) {
        store.putString(KEY_SESSION_ID, session.sessionId)
        store.putString(KEY_EXPIRES_AT, session.expiresAt)
        session.location?.displayName?.let { store.putString(KEY_LOCATION_NAME, it) } ?: store.remove(KEY_LOCATION_NAME)
    }

    private fun clearLocalSession() {
        keyVault.clearSession()
        store.remove(KEY_SESSION_ID)
        store.remove(KEY_EXPIRES_AT)
        store.remove(KEY_LOCATION_NAME)
    }

    companion object {
        private const val TAG = "AuthRepository"

        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_EXPIRES_AT = "session_expires_at"
        private const val KEY_LOCATION_NAME = "session_location_name"
    }
}
