package com.torvaren.android.net

/** The tunnel returned by [ApiClient.createConnection]. */
data class Connection(
    val server: Server,
    val location: Location,
    val wgInterface: WireGuardInterface,
    val peer: WireGuardPeer,
    val servers: List<Server>,
)
