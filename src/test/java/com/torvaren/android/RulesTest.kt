/*
 * Checks the pure decision rules with no device or network involved. It covers which events the
 * connection state machine accepts from each state, and how the retry policy picks a delay and a
 * fallback server. It also covers when the tunnel service may stop, and how the running app
 * version is judged against a release. Each test feeds inputs straight into these objects and
 * compares the returned value.
 */
package com.torvaren.android

import com.torvaren.android.net.ApiException
import com.torvaren.android.net.Release
import com.torvaren.android.net.ReleaseArtifact
import com.torvaren.android.net.Server
import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.net.generated.ServerStatus
import com.torvaren.android.update.UpdateChecker
import com.torvaren.android.update.UpdateRequirement
import com.torvaren.android.vpn.ConnectionEvent
import com.torvaren.android.vpn.ConnectionState
import com.torvaren.android.vpn.ConnectionStateMachine
import com.torvaren.android.vpn.ConnectionStatus
import com.torvaren.android.vpn.RetryDecision
import com.torvaren.android.vpn.RetryPolicy
import com.torvaren.android.vpn.ServiceLifecycle
import com.torvaren.android.vpn.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that the connection and update jobs rest on. */
class RulesTest {

    /**
     * Builds a status holding only the state, so every other field keeps its default. A null
     * result means the machine refused the event.
     */
    private fun next(state: ConnectionState, event: ConnectionEvent) =
        ConnectionStateMachine.next(ConnectionStatus(state), event)

    @Test
    fun theStateMachineRefusesEventsThatComeTooLateOrTwice() {
        // A connect request is refused while an attempt is already under way, whether CONNECTING
        // or RECONNECTING, rather than starting a second one.
        assertNull(next(ConnectionState.CONNECTING, ConnectionEvent.CONNECT_REQUESTED))
        assertNull(next(ConnectionState.RECONNECTING, ConnectionEvent.CONNECT_REQUESTED))
        // Events from an attempt that arrive after DISCONNECTED (tunnel up, failure or give-up)
        // are dropped.
        assertNull(next(ConnectionState.DISCONNECTED, ConnectionEvent.TUNNEL_UP))
        assertNull(next(ConnectionState.DISCONNECTED, ConnectionEvent.ATTEMPT_FAILED))
        assertNull(next(ConnectionState.DISCONNECTED, ConnectionEvent.GAVE_UP))
        // ERROR is not final: a new connect request moves it back to CONNECTING.
        assertEquals(ConnectionState.CONNECTING, next(ConnectionState.ERROR, ConnectionEvent.CONNECT_REQUESTED)?.state)
        // A failed attempt keeps the state CONNECTING and raises attempt from 1 to 2. It also
        // carries the error code and message passed to next.
        val failed = ConnectionStateMachine.next(
            ConnectionStatus(ConnectionState.CONNECTING, attempt = 1), ConnectionEvent.ATTEMPT_FAILED,
            errorCode = ErrorCode.CONFLICT, errorMessage = "busy",
        )
        assertEquals(ConnectionStatus(ConnectionState.CONNECTING, 2, errorCode = ErrorCode.CONFLICT, errorMessage = "busy"), failed)
    }

    private val online = Server("ams-1", "nl-ams", "ams", 51820, ServerStatus.ONLINE)
    private val full = Server("fra-1", "de-fra", "fra", 51820, ServerStatus.NEAR_CAPACITY)
    private val degraded = Server("fra-2", "de-fra", "fra2", 51820, ServerStatus.DEGRADED)
    private val busy = ApiException(ErrorCode.SERVICE_UNAVAILABLE, "busy", 503)

    @Test
    fun retriesAreBoundedAndTakeTheUsableFallbacksInTurn() {
        val fallback = listOf(full, online, degraded)
        // The near-capacity server heads the list but is skipped. The attempt number walks the
        // usable ones in order: attempt 1 takes online and attempt 2 takes degraded. The delay
        // doubles from 1000 to 2000 ms.
        assertEquals(RetryDecision.Retry(1_000, online), RetryPolicy.decide(busy, 1, fallback))
        assertEquals(RetryDecision.Retry(2_000, degraded), RetryPolicy.decide(busy, 2, fallback))
        // Exceptions other than ApiException are retried too. With no usable fallback, the server
        // is null.
        assertEquals(RetryDecision.Retry(1_000, null), RetryPolicy.decide(IllegalStateException(), 1, listOf(full)))
        // Reaching MAX_ATTEMPTS ends the retries even for an error that is otherwise retried.
        assertEquals(RetryDecision.GiveUp, RetryPolicy.decide(busy, RetryPolicy.MAX_ATTEMPTS, fallback))
        // FORBIDDEN is not retried, even on the first attempt.
        assertEquals(RetryDecision.GiveUp, RetryPolicy.decide(ApiException(ErrorCode.FORBIDDEN, "no", 403), 1, fallback))
    }

    @Test
    fun theServiceStopsOnlyOnceTheConnectionEndedWithTheTunnelDown() {
        // Only this combination stops the service: the connection ended, the tunnel is down and
        // the service had been active.
        assertTrue(ServiceLifecycle.shouldStop(ConnectionState.DISCONNECTED, TunnelState.DOWN, wasActive = true))
        // ERROR with the tunnel still up keeps the service running.
        assertFalse(ServiceLifecycle.shouldStop(ConnectionState.ERROR, TunnelState.UP, wasActive = true))
        // A service that was never active, or a connection still reconnecting, also keeps running.
        assertFalse(ServiceLifecycle.shouldStop(ConnectionState.DISCONNECTED, TunnelState.DOWN, wasActive = false))
        assertFalse(ServiceLifecycle.shouldStop(ConnectionState.RECONNECTING, TunnelState.DOWN, wasActive = true))
    }

    @Test
    fun anUpdateIsRequiredBelowTheFloorOrWhenMandatoryAndBehind() {
        // The release is always 1.5.0; only the current version, the floor and the mandatory flag
        // vary.
        fun verdict(current: String, minimum: String, mandatory: Boolean) = UpdateChecker.decide(
            current, Release("android", "1.5.0", minimum, mandatory, null, ReleaseArtifact("u", 0, "")),
        ).requirement
        // Below the floor the update is required, even though the release is not mandatory.
        assertEquals(UpdateRequirement.REQUIRED, verdict("1.0.0", "1.2.0", false))
        assertEquals(UpdateRequirement.REQUIRED, verdict("1.4.9", "1.0.0", true))
        // A pre-release of 1.5.0 counts as behind 1.5.0, so the update is offered but not forced.
        assertEquals(UpdateRequirement.AVAILABLE, verdict("1.5.0-beta", "1.0.0", false))
        assertEquals(UpdateRequirement.NONE, verdict("1.5.0", "1.0.0", true))
        // 1.10.0 ranks above 1.5.0, so version parts compare as numbers, not as text.
        assertEquals(UpdateRequirement.NONE, verdict("1.10.0", "1.0.0", false))
    }
}
