package com.torvaren.android.vpn

import com.torvaren.android.auth.AuthRepository
import com.torvaren.android.logging.TechLog
import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.ApiException
import com.torvaren.android.net.Server
import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.settings.AppPreferences
import com.wireguard.config.BadConfigException
import com.wireguard.crypto.KeyFormatException
import org.json.JSONException
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the connection lifecycle.
 *
 * It runs the connection state machine for commands from the UI, from
 * auto-connect and from network changes, drives the tunnel and the API, and
 * reports every status change to its listeners.
 *
 * Thread-safe: transitions are serialised on this instance so a reconnect in
 * progress cannot be raced by a user tap or a network change.
 *
 * The tunnel, the session and the clock are all injected.
 */
class VpnController(
    private val api: ApiClient,
    private val auth: AuthRepository,
    private val session: TunnelSession,
    private val tunnel: VpnTunnel,
    private val preferences: AppPreferences,
    private val log: TechLog,
    private val sleeper: Sleeper = Sleeper { Thread.sleep(it) },
    private val now: () -> Long = System::currentTimeMillis,
    /** Whether a mandatory update is pending. Read on every connect. */
    private val updateBlocked: () -> Boolean = { false },
) {
    /** The live state; transitions replace it while holding this instance's monitor. */
    private val state = AtomicReference(ConnectionStateMachine.INITIAL)

    // Guarded by this instance's monitor.
    private val listeners = mutableListOf<(ConnectionStatus) -> Unit>()

    /**
     * When the controller last gave up. Passed to [AutoConnect.shouldConnect]
     * as the time elapsed since then.
     */
    private var lastErrorAt: Long = 0

    /** The candidate fallback servers, refreshed after each connect and handed to [RetryPolicy]. */
    private var fallback: List<Server> = emptyList()

    /** When a captive-portal sign-in was started, or null when not paused. */
    private var portalPausedAt: Long? = null

    /** The current status. Cheap enough for the UI to call on every render. */
    fun status(): ConnectionStatus = state.get()

    /** Whether protection is paused for a captive-portal sign-in. */
    val isPaused: Boolean get() = portalPausedAt?.let { !CaptivePortal.isPauseOver(it, now()) } ?: false

    fun addListener(listener: (ConnectionStatus) -> Unit) {
        synchronized(this) { listeners.add(listener) }
        // Deliver the current state immediately so a newly attached UI is never blank.
        listener(state.get())
    }

    fun removeListener(listener: (ConnectionStatus) -> Unit) {
        synchronized(this) { listeners.remove(listener) }
    }

    /** Connects now, unless a mandatory update is pending. */
    fun connect() {
        preferences.disconnectedByUser = false
        portalPausedAt = null
        // Returns null when the state machine refuses the request, and then nothing is attempted;
        // the two flags above are cleared either way.
        move(ConnectionEvent.CONNECT_REQUESTED) ?: return

        // A pending mandatory update blocks the connection before any attempt.
        if (updateBlocked()) {
            log.info(TAG, "a mandatory update is pending, the connection is refused")
            // Recorded so auto-connect measures its delay from this refusal, the same as after
            // giveUp.
            lastErrorAt = now()
            move(
                ConnectionEvent.GAVE_UP,
                errorCode = ErrorCode.UPGRADE_REQUIRED,
                errorMessage = "the app must be updated before connecting",
            )
            return
        }
        runAttempts(firstLocationId = null)
    }

    /**
     * Disconnects on an explicit user request and remembers it, so auto-connect
     * does not immediately reconnect.
     */
    fun disconnect() {
        // Stored before the teardown so an auto-connect check made while it runs already sees the
        // user's choice.
        preferences.disconnectedByUser = true
        portalPausedAt = null
        try {
            session.disconnect()
        } catch (e: Throwable) {
            // A failed teardown is reported; the state still reaches DISCONNECTED.
            log.error(TAG, "disconnect failed", e)
        }
        move(ConnectionEvent.DISCONNECT_REQUESTED)
    }

    /**
     * Pauses protection for a captive-portal sign-in: tears the tunnel down
     * and suspends auto-connect until the pause is over.
     */
    fun pauseForPortal() {
        // Set before the teardown so isPaused is already true when the resulting status reaches
        // listeners and auto-connect.
        portalPausedAt = now()
        log.info(TAG, "protection paused for a captive portal sign-in")
        try {
            session.disconnect()
        } catch (e: Throwable) {
            log.error(TAG, "pause failed", e)
        }
        move(ConnectionEvent.DISCONNECT_REQUESTED)
    }

    /** Connects on its own when auto-connect is enabled and not paused. */
    fun connectIfAutomatic() {
        if (isPaused) return
        val should =
            AutoConnect.shouldConnect(
                autoConnect = preferences.autoConnect,
                signedIn = auth.isSignedIn(),
                disconnectedByUser = preferences.disconnectedByUser,
                state = state.get(),
                msSinceLastError = now() - lastErrorAt,
            )
        if (should) {
            log.info(TAG, "auto-connect is on and the tunnel is down, connecting")
            connect()
        }
    }

    /**
     * A network change while connected means the underlying connection moved,
     * so the tunnel is re-established. Called by the network monitor.
     */
    fun onNetworkChanged(available: Boolean) {
        val current = state.get()
        if (!available) {
            // Losing the network is only reflected in the state.
            if (current.state == ConnectionState.CONNECTED) {
                move(ConnectionEvent.NETWORK_LOST)
            }
            return
        }
        when (current.state) {
            ConnectionState.CONNECTED -> {
                move(ConnectionEvent.NETWORK_LOST)
                log.info(TAG, "network changed under a live tunnel, re-establishing")
                runAttempts(firstLocationId = null)
            }
            ConnectionState.RECONNECTING -> runAttempts(null)
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> connectIfAutomatic()
            ConnectionState.CONNECTING -> Unit // an attempt is already underway
        }
    }

    // -- internals ------------------------------------------------------------------------

    private fun runAttempts(firstLocationId: String?) {
        var preferredLocationId = firstLocationId
        while (true) {
            val failure =
                try {
                    attempt(preferredLocationId)
                    // Success ends the run; the attempt number is kept in the status by the state
                    // machine, not counted here.
                    return
                } catch (e: Throwable) {
                    e
                }

            // A disconnect while the attempt ran ends the run; a retry must not undo it.
            if (state.get().state == ConnectionState.DISCONNECTED) return

            // Non-API failures have no code: they are reported as INTERNAL_ERROR with their own
            // message.
            val error = failure as? ApiException
            if (error != null && error.requiresLogin) {
                // A rejected account session: report it and stop; retrying cannot help.
                auth.onSessionLost()
                // Through giveUp, so the kill-switch rule and lastErrorAt apply here too.
                giveUp(error)
                return
            }

            // Fetched only when the session supplied none; a failing lookup is swallowed and
            // leaves the list empty for RetryPolicy.
            if (fallback.isEmpty()) fallback = runCatching { api.servers() }.getOrDefault(emptyList())

            val status =
                move(
                    ConnectionEvent.ATTEMPT_FAILED,
                    errorCode = error?.code ?: ErrorCode.INTERNAL_ERROR,
                    errorMessage = error?.message ?: failure.message,
                ) ?: return // the machine refused the transition

            when (val decision = RetryPolicy.decide(failure, status.attempt, fallback)) {
                RetryDecision.GiveUp -> {
                    giveUp(error, status.errorMessage)
                    return
                }
                is RetryDecision.Retry -> {
                    log.info(TAG, "attempt ${status.attempt} failed (${status.errorCode}), next server=${decision.server?.id ?: "same"}")
                    // Blocks the calling thread for the retry delay; Sleeper is injected so it can
                    // be replaced.
                    sleeper.sleep(decision.delayMs)
                    // The next attempt prefers the retry server's location, if any.
                    preferredLocationId = decision.server?.locationId
                }
            }
        }
    }

    @Throws(BadConfigException::class, KeyFormatException::class, JSONException::class)
    private fun attempt(preferredLocationId: String?) {
        val config = session.connect(preferredLocationId, preferences.killSwitch)
        // Refreshed only after a successful connect; if session.connect throws, the previous list
        // stays for the retry decision.
        fallback = session.lastFallbackServers()
        val connected = move(ConnectionEvent.TUNNEL_UP, config.locationName, config.serverId)
        if (connected == null) {
            // The user cancelled while the handshake ran. Do not leave a live
            // tunnel the UI believes is off.
            runCatching { tunnel.down() }
        }
    }

    private fun giveUp(error: ApiException?, message: String? = error?.message) {
        // Without the kill switch the tunnel is taken down; with it, the tunnel
        // stays up and blocks traffic.
        if (KillSwitch.mayDropTunnel(preferences.killSwitch, isPaused)) {
            // A failed teardown is ignored so the GAVE_UP transition is still reported.
            runCatching { tunnel.down() }
        } else {
            log.info(TAG, "kill switch is on, the tunnel stays up and blocks traffic")
        }
        // Set before the transition, so an auto-connect check triggered by the new status already
        // sees the fresh error time.
        lastErrorAt = now()
        move(
            ConnectionEvent.GAVE_UP,
            errorCode = error?.code ?: ErrorCode.INTERNAL_ERROR,
            // Carry the failure's own message, not only the code: the UI shows it.
            errorMessage = message,
        )
    }

    private fun move(
        event: ConnectionEvent,
        locationName: String? = null,
        serverId: String? = null,
        errorCode: ErrorCode? = null,
        errorMessage: String? = null,
    ): ConnectionStatus? {
        // The transition is computed and stored under the monitor, so two threads cannot both
        // advance from the same old state.
        val next: ConnectionStatus? =
            synchronized(this) {
                val updated =
                    ConnectionStateMachine.next(
                        state.get(),
                        event,
                        locationName,
                        serverId,
                        errorCode,
                        errorMessage,
                    )
                if (updated != null) state.set(updated)
                updated
            }
        // A refused event changes nothing and notifies nobody.
        if (next == null) return null

        log.info(TAG, "state=${next.state} server=${next.serverId ?: "-"} error=${next.errorCode ?: "-"}")
        // Listeners run outside the lock on a copy, so a slow listener blocks no transition and
        // add or remove cannot break the loop.
        val snapshot = synchronized(this) { listeners.toList() }
        for (listener in snapshot) {
            // A listener is the UI; a throw there must not crash the service.
            try {
                listener(next)
            } catch (e: Throwable) {
                log.error(TAG, "status listener failed", e)
            }
        }
        return next
    }

    private companion object {
        const val TAG = "VpnController"
    }
}
