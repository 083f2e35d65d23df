/*
 * Stores secrets in an encrypted preferences file. The constructor builds or loads a Keystore
 * master key and opens the file with it, and every later call uses that single preferences
 * instance.
 */
package com.torvaren.android.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted-at-rest [SecretStore] backed by [EncryptedSharedPreferences]. The master key lives in
 * the Android Keystore.
 */
class KeystoreSecretStore(context: Context) : SecretStore {

    private val preferences: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context, MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Names are encrypted with AES256-SIV, which is deterministic, so the same name always
        // finds its entry, while values are encrypted with AES256-GCM.
        preferences = EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun read(name: String): String? = preferences.getString(name, null)

    override fun write(name: String, value: String) {
        // apply() writes to disk asynchronously, so a read straight after this sees the new value
        // in memory even before it is persisted.
        preferences.edit().putString(name, value).apply()
    }

    override fun remove(name: String) {
        preferences.edit().remove(name).apply()
    }

    private companion object {
        const val FILE_NAME = "vpn_secrets"
        const val MASTER_KEY_ALIAS = "vpn_client_master_key"
    }
}
