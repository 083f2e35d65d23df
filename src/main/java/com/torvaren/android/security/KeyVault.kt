package com.torvaren.android.security

/**
 * Narrow domain API for the two client secrets: the bearer session token and the WireGuard private
 * key. Reads, writes, and clearing go through here, giving a single place to wipe everything.
 */
class KeyVault(private val store: SecretStore) {

    /**
     * Null when no key has been stored or after clearSession.
     */
    fun wireGuardPrivateKey(): String? = store.read(WIREGUARD_PRIVATE_KEY)

    fun storeWireGuardPrivateKey(key: String) {
        store.write(WIREGUARD_PRIVATE_KEY, key.require("WireGuard private key"))
    }

    fun sessionToken(): String? = store.read(SESSION_TOKEN)

    fun storeSessionToken(token: String) {
        store.write(SESSION_TOKEN, token.require("session token"))
    }

    /** Removes the session token and the WireGuard private key together. */
    fun clearSession() {
        // Both secrets are removed in one call, so callers never clear them one by one.
        store.remove(SESSION_TOKEN)
        store.remove(WIREGUARD_PRIVATE_KEY)
    }

    /** Never echoes secret material, only whether each secret is present. */
    override fun toString(): String =
        "KeyVault(hasSessionToken=${sessionToken() != null}, hasWireGuardKey=${wireGuardPrivateKey() != null})"

    /**
     * Empty or whitespace-only values throw IllegalArgumentException. The message names the
     * secret, never its value.
     */
    private fun String.require(what: String): String {
        require(isNotBlank()) { "$what must not be blank" }
        return this
    }

    private companion object {
        const val WIREGUARD_PRIVATE_KEY = "wireguard_private_key"
        const val SESSION_TOKEN = "session_token"
    }
}
