/*
 * Validates a backend Connection and copies its interface and peer fields into a TunnelConfig. It
 * throws TunnelConfigException before any config is built when the key, the addresses or the
 * endpoint is missing. AllowedIPs come from KillSwitch.routes, which gets the peer's list and the
 * kill-switch flag.
 */
package com.torvaren.android.vpn

import com.torvaren.android.net.Connection

object TunnelConfigFactory {

    /** What "use the tunnel" means for AllowedIPs: everything, both families. */
    val FULL_TUNNEL: List<String> = listOf("0.0.0.0/0", "::/0")

    fun from(
        connection: Connection,
        privateKey: String,
        killSwitch: Boolean = false,
    ): TunnelConfig {
        // Checks run in this order, so a blank key is reported even when the server's answer is
        // also incomplete.
        if (privateKey.isBlank()) {
            throw TunnelConfigException("no WireGuard private key on this device")
        }
        if (connection.wgInterface.addresses.isEmpty()) {
            throw TunnelConfigException("server returned no interface address")
        }
        if (connection.peer.endpoint.isBlank()) {
            throw TunnelConfigException("server returned no peer endpoint")
        }

        return TunnelConfig(
            privateKey = privateKey,
            addresses = connection.wgInterface.addresses,
            dnsServers = connection.wgInterface.dns,
            mtu = connection.wgInterface.mtu,
            peerPublicKey = connection.peer.publicKey,
            endpoint = connection.peer.endpoint,
            allowedIps = KillSwitch.routes(connection.peer.allowedIps, killSwitch),
            persistentKeepalive = connection.peer.persistentKeepalive,
            serverId = connection.server.id,
            locationName = connection.location.displayName,
        )
    }
}
