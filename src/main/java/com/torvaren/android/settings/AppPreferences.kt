package com.torvaren.android.settings

/** The user's connection settings. Each is off until set. */
class AppPreferences(private val store: KeyValueStore) {

    var autoConnect: Boolean
        get() = flag(KEY_AUTO_CONNECT)
        set(value) = store.putString(KEY_AUTO_CONNECT, value.toString())

    var killSwitch: Boolean
        get() = flag(KEY_KILL_SWITCH)
        set(value) = store.putString(KEY_KILL_SWITCH, value.toString())

    /** Set by an explicit disconnect, cleared by the next connect; auto-connect respects it. */
    var disconnectedByUser: Boolean
        get() = flag(KEY_DISCONNECTED_BY_USER)
        set(value) = store.putString(KEY_DISCONNECTED_BY_USER, value.toString())

    private fun flag(key: String): Boolean = store.getString(key) == "true"

    private companion object {
        const val KEY_AUTO_CONNECT = "auto_connect"
        const val KEY_KILL_SWITCH = "kill_switch"
        const val KEY_DISCONNECTED_BY_USER = "disconnected_by_user"
    }
}
