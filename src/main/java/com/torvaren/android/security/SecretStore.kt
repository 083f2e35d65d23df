package com.torvaren.android.security

/**
 * Storage port for secret material on device. The production implementation is backed by the
 * Android Keystore via EncryptedSharedPreferences.
 *
 * Implementations must keep stored values out of logs, exceptions, and any telemetry.
 */
interface SecretStore {
    /**
     * Returns null when nothing is stored under the name.
     */
    fun read(name: String): String?
    fun write(name: String, value: String)
    fun remove(name: String)
}
