package com.torvaren.android.vpn

/** Everything the tunnel needs. */
data class TunnelConfig(
    val privateKey: String,
    val addresses: List<String>,
    val dnsServers: List<String>,
    val mtu: Int?,
    val peerPublicKey: String,
    val endpoint: String,
    val allowedIps: List<String>,
    val persistentKeepalive: Int?,
    val serverId: String,
    val locationName: String,
)
