package com.torvaren.android.vpn

/** What can happen to a connection; [ConnectionStateMachine] decides what each one does. */
enum class ConnectionEvent {
    CONNECT_REQUESTED,
    TUNNEL_UP,
    ATTEMPT_FAILED,
    GAVE_UP,
    NETWORK_LOST,
    DISCONNECT_REQUESTED,
}
