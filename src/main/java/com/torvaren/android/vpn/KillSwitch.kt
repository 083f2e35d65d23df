package com.torvaren.android.vpn

/** The kill switch: with it on, every route goes through the tunnel and the tunnel is kept. */
object KillSwitch {

    fun routes(allowedIps: List<String>, killSwitch: Boolean): List<String> =
        if (killSwitch) TunnelConfigFactory.FULL_TUNNEL else allowedIps

    /** A paused protection may always drop the tunnel; otherwise only with the switch off. */
    fun mayDropTunnel(killSwitch: Boolean, paused: Boolean): Boolean = !killSwitch || paused
}
