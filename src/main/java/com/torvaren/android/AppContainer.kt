package com.torvaren.android

import android.content.Context
import com.torvaren.android.auth.AuthRepository
import com.torvaren.android.logging.LogStore
import com.torvaren.android.logging.Redactor
import com.torvaren.android.logging.TechLog
import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.UrlHttpClient
import com.torvaren.android.security.DeviceIdentity
import com.torvaren.android.security.KeyVault
import com.torvaren.android.security.KeystoreSecretStore
import com.torvaren.android.settings.AppPreferences
import com.torvaren.android.settings.SharedPreferencesStore
import com.torvaren.android.update.ApkDownloader
import com.torvaren.android.update.ApkInstaller
import com.torvaren.android.update.UpdateChecker
import com.torvaren.android.update.UrlFileDownloader
import com.torvaren.android.vpn.TunnelSession
import com.torvaren.android.vpn.VpnController
import com.torvaren.android.vpn.VpnTunnel
import com.torvaren.android.vpn.WireGuardCryptoKeys
import com.torvaren.android.vpn.WireGuardTunnel
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The composition root: builds every long-lived component once and wires them together.
 */
class AppContainer(context: Context) {

    // Logging and redaction, logs first so construction problems are visible.
    val redactor = Redactor()
    /**
     * CrashReport in VpnApplication writes into this same "logs" directory, so both share one
     * folder.
     */
    val logStore = LogStore(File(context.filesDir, "logs"), redactor)
    val log = TechLog(logStore, redactor)

    // Storage.
    private val secretStore = KeystoreSecretStore(context)
    /**
     * KeyVault and DeviceIdentity share one KeystoreSecretStore instance.
     */
    val keyVault = KeyVault(secretStore)
    val deviceIdentity = DeviceIdentity(secretStore)
    private val store = SharedPreferencesStore(context)

    /** One background worker for all network and tunnel work. */
    val background: Executor = Executors.newSingleThreadExecutor()

    // Network and auth.
    /**
     * The token is read through a lambda on each call rather than captured here, so a token stored
     * after sign-in is picked up.
     */
    val api = ApiClient(
        "https://api.examplevpn.example/api/v1",
        BuildConfig.VERSION_NAME,
        UrlHttpClient(),
        { keyVault.sessionToken() },
    )
    val auth = AuthRepository(api, keyVault, deviceIdentity, store, log)

    // Tunnel and session.
    val tunnel: VpnTunnel = WireGuardTunnel(context, log)
    val tunnelSession = TunnelSession(api, keyVault, WireGuardCryptoKeys(), tunnel, log)

    // Settings and updates.
    val preferences = AppPreferences(store)
    val updateChecker = UpdateChecker(api, BuildConfig.VERSION_NAME, log)
    val apkDownloader = ApkDownloader(
        UrlFileDownloader(),
        File(context.cacheDir, "updates"),
        log,
    )
    val apkInstaller = ApkInstaller(context)

    /**
     * updateBlocked reads the checker's state each time it is invoked, not once at construction.
     */
    val controller = VpnController(
        api = api,
        auth = auth,
        session = tunnelSession,
        tunnel = tunnel,
        preferences = preferences,
        log = log,
        updateBlocked = { updateChecker.state().blocksConnection },
    )

    init {
        // Anything with a secret in it has to be in place before the first log line is written.
        redactor.registerSecret(deviceIdentity.deviceKey())
        // Null when signed out; there is then nothing to register.
        keyVault.sessionToken()?.let { redactor.registerSecret(it) }
        keyVault.wireGuardPrivateKey()?.let { redactor.registerSecret(it) }
        // Pruning runs only after every known secret is registered.
        logStore.prune()
    }

    /** Whether a captive portal is suspected on the current network. */
    @Volatile
    var portalSuspected: Boolean = false
}
