package com.torvaren.android.settings

/** Plain, non-secret settings storage. */
interface KeyValueStore {
    /** Null when nothing is stored under [key]. */
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
