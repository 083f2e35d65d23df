package com.torvaren.android.vpn

import com.torvaren.android.logging.TechLog
import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.Server
import com.torvaren.android.security.KeyVault
import com.wireguard.config.BadConfigException
import com.wireguard.crypto.KeyFormatException
import org.json.JSONException

/**
 * The whole connect flow: keep the private key on the device, ask the
 * backend for a connection, turn its answer into a running tunnel.
 */
class TunnelSession(
    private val api: ApiClient,
    private val keyVault: KeyVault,
    private val keys: WireGuardKeys,
    private val tunnel: VpnTunnel,
    private val log: TechLog,
) {

    /**
     * Empty until a connect gets a backend answer. Each later answer replaces it.
     */
    private var fallbackServers: List<Server> = emptyList()

    fun state(): TunnelState = tunnel.state()

    /** Servers the backend returned with the last connection. */
    fun lastFallbackServers(): List<Server> = fallbackServers

    /**
     * Bring the tunnel up; returns what is up. Throws `TunnelConfigException`
     * when the backend's answer cannot drive a tunnel.
     */
    @Throws(BadConfigException::class, KeyFormatException::class, JSONException::class)
    fun connect(preferredLocationId: String? = null, killSwitch: Boolean = false): TunnelConfig {
        // Reuses the stored key. A new pair is made only when the vault holds none.
        val privateKey = keyVault.wireGuardPrivateKey() ?: generateAndStoreKey()

        // Only the public key is sent to the backend.
        val connection = api.createConnection(
            publicKey = keys.publicKeyOf(privateKey),
            preferredLocationId = preferredLocationId,
        )
        // Set before the config is built, so the list survives a TunnelConfigException or a failed
        // tunnel.up.
        fallbackServers = connection.servers

        val config = TunnelConfigFactory.from(connection, privateKey, killSwitch)
        tunnel.up(config)
        log.info(TAG, "tunnel up on server=${config.serverId}, location=${config.locationName}")
        return config
    }

    /** Tunnel down first, then the server-side peer removal. */
    fun disconnect() {
        // Down first, so the tunnel is down even when peer removal throws.
        tunnel.down()
        // Best effort: the tunnel stays down even if peer removal fails.
        runCatching { api.deleteConnection() }
            .onFailure { log.error(TAG, "peer removal failed, the tunnel is down anyway", it) }
    }

    private fun generateAndStoreKey(): String {
        val kp = keys.generate()
        keyVault.storeWireGuardPrivateKey(kp.privateKey)
        // So the log redacts the key.
        log.registerSecret(kp.privateKey)
        log.info(TAG, "new WireGuard key pair generated on the device")
        return kp.privateKey
    }

    private companion object {
        const val TAG = "TunnelSession"
    }
}
