package com.torvaren.android.vpn

/** A WireGuard keypair. */
data class WireGuardKeyPair(val privateKey: String, val publicKey: String)
