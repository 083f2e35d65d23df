package com.torvaren.android.net

/** The server's side of the tunnel. persistentKeepalive is null when not given. */
data class WireGuardPeer(
    val publicKey: String,
    val endpoint: String,
    val allowedIps: List<String>,
    val persistentKeepalive: Int?,
)
