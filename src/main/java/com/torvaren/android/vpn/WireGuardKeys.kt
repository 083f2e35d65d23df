package com.torvaren.android.vpn

import com.wireguard.crypto.KeyFormatException

/** Generates WireGuard keypairs. */
interface WireGuardKeys {
    /**
     * Callers get both keys together; publicKeyOf rederives the public half from a stored private
     * key.
     */
    fun generate(): WireGuardKeyPair

    /** Derives the public key for a private key. */
    @Throws(KeyFormatException::class)
    fun publicKeyOf(privateKey: String): String
}
