package com.torvaren.android.security

import java.security.SecureRandom

/**
 * Produces and persists a stable per-install device identifier in the [SecretStore]. The value is
 * a fixed-length lowercase hexadecimal string derived from random bytes.
 */
class DeviceIdentity(
    private val store: SecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    /** Returns the persisted device key, generating and storing it on first use. */
    @Synchronized
    fun deviceKey(): String {
        val existing = store.read(DEVICE_KEY)
        // A stored value of the wrong length counts as absent and is replaced by a new key.
        if (existing != null && isWellFormed(existing)) {
            return existing
        }
        val fresh = generate()
        store.write(DEVICE_KEY, fresh)
        return fresh
    }

    private fun generate(): String {
        val bytes = ByteArray(KEY_LENGTH_BYTES).also(random::nextBytes)
        // Each byte becomes two hex digits, and %02x keeps leading zeros, so 16 bytes always give
        // 32 characters.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Only the length is checked, not the characters.
     */
    private fun isWellFormed(value: String): Boolean =
        value.length == KEY_LENGTH_CHARS

    private companion object {
        const val DEVICE_KEY = "device_key"

        /** Bytes of entropy behind the identifier. */
        const val KEY_LENGTH_BYTES = 16
        const val KEY_LENGTH_CHARS = KEY_LENGTH_BYTES * 2
    }
}
