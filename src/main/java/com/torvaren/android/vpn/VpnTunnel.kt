package com.torvaren.android.vpn

import com.wireguard.config.BadConfigException
import com.wireguard.crypto.KeyFormatException

/**
 * The local tunnel, abstracted so the connection state machine can be driven
 * by a fake in tests.
 */
interface VpnTunnel {
    /** Brings the tunnel up with [config]. Throws if the configuration is rejected. */
    @Throws(BadConfigException::class, KeyFormatException::class)
    fun up(config: TunnelConfig)

    /** Takes the tunnel down. */
    fun down()

    /** The tunnel's current state. */
    fun state(): TunnelState
}
