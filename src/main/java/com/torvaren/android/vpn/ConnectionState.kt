package com.torvaren.android.vpn

/** Where the connection stands, as the UI and the notification show it. */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR }
