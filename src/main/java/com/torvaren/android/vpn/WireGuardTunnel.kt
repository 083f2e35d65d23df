/*
 * Bridges the generic VPN tunnel interface to the WireGuard Go backend. up turns a TunnelConfig
 * into a WireGuard Config and asks the backend to raise the tunnel, down lowers it, and state
 * queries the backend. The object is also the backend's Tunnel handle, so state changes come back
 * through onStateChange, are mapped to TunnelState and passed to the listener.
 */
package com.torvaren.android.vpn

import android.content.Context

import com.torvaren.android.logging.TechLog
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair

/**
 * Adapts the platform-neutral [VpnTunnel] onto the WireGuard backend
 * (wireguard-android [GoBackend]).
 */
class WireGuardTunnel(
    context: Context,
    private val log: TechLog,
    private val stateListener: (TunnelState) -> Unit = {},
) : VpnTunnel, Tunnel {

    private val backend: Backend = GoBackend(context.applicationContext)

    override fun getName(): String = TUNNEL_NAME

    // Called by the WireGuard backend when the tunnel's state changes.
    override fun onStateChange(newState: Tunnel.State) {
        stateListener(newState.toTunnelState())
    }

    @Throws(BadConfigException::class, KeyFormatException::class)
    override fun up(config: TunnelConfig) {
        // The config is built before setState runs, so a key, address or endpoint that fails to
        // parse throws without touching the backend.
        backend.setState(this, Tunnel.State.UP, config.toWireGuardConfig())
    }

    override fun down() {
        // Bringing the tunnel down takes no config, so null is passed.
        backend.setState(this, Tunnel.State.DOWN, null)
    }

    override fun state(): TunnelState = backend.getState(this).toTunnelState()

    // Only UP maps to UP; every other backend state is reported as DOWN.
    private fun Tunnel.State.toTunnelState(): TunnelState =
        if (this == Tunnel.State.UP) TunnelState.UP else TunnelState.DOWN

    @Throws(BadConfigException::class, KeyFormatException::class)
    private fun TunnelConfig.toWireGuardConfig(): Config {
        val iface = Interface.Builder().apply {
            setKeyPair(KeyPair(Key.fromBase64(privateKey)))
            parseAddresses(addresses.joinToString(","))
            if (dnsServers.isNotEmpty()) parseDnsServers(dnsServers.joinToString(","))
            // A null mtu or keepalive is never set on the builder.
            mtu?.let(::setMtu)
        }.build()

        val peer = Peer.Builder().apply {
            parsePublicKey(peerPublicKey)
            parseEndpoint(endpoint)
            parseAllowedIPs(allowedIps.joinToString(","))
            persistentKeepalive?.let(::setPersistentKeepalive)
        }.build()

        log.info(TAG, "tunnel config built for server=$serverId, allowed=$allowedIps")
        return Config.Builder().setInterface(iface).addPeer(peer).build()
    }

    private companion object {
        const val TAG = "WireGuardTunnel"
        const val TUNNEL_NAME = "vpn"
    }
}
