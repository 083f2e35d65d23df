package com.torvaren.android.net

/** The device's side of the tunnel, as the backend assigned it. mtu is null when not given. */
data class WireGuardInterface(
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int?,
)
