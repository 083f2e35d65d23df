/*
 * Keeps the plain settings in one app-private SharedPreferences file. Writes use apply(), which
 * queues the disk write; a later read on the same preferences object already sees the new value.
 */
package com.torvaren.android.settings

import android.content.Context

/** [KeyValueStore] in the app's private SharedPreferences. */
class SharedPreferencesStore(context: Context) : KeyValueStore {

    private val preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    private companion object {
        const val FILE_NAME = "vpn_settings"
    }
}
