package com.torvaren.android.vpn

/** When [VpnTunnelService] has work and when it stops itself. */
object ServiceLifecycle {

    fun isActive(state: ConnectionState): Boolean =
        state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTING

    /** Once active, the service stops when the connection has ended and the tunnel is down. */
    fun shouldStop(state: ConnectionState, tunnelState: TunnelState, wasActive: Boolean): Boolean =
        wasActive && !isActive(state) && tunnelState == TunnelState.DOWN
}
