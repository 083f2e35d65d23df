/*
 * Generates WireGuard keypairs and derives public keys through the library's `KeyPair`, passing
 * both keys around as Base64 strings.
 */
package com.torvaren.android.vpn

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair

/** [WireGuardKeys] backed by wireguard-android's own keypair generation. */
class WireGuardCryptoKeys : WireGuardKeys {

    override fun generate(): WireGuardKeyPair {
        val keyPair = KeyPair()
        return WireGuardKeyPair(
            privateKey = keyPair.privateKey.toBase64(),
            publicKey = keyPair.publicKey.toBase64(),
        )
    }

    /**
     * The private key must be Base64; a malformed key fails in `Key.fromBase64` with
     * `KeyFormatException`.
     */
    @Throws(KeyFormatException::class)
    override fun publicKeyOf(privateKey: String): String =
        KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()
}
