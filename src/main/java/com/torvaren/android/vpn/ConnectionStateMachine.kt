package com.torvaren.android.vpn

import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.vpn.ConnectionState.CONNECTED
import com.torvaren.android.vpn.ConnectionState.CONNECTING
import com.torvaren.android.vpn.ConnectionState.DISCONNECTED
import com.torvaren.android.vpn.ConnectionState.ERROR
import com.torvaren.android.vpn.ConnectionState.RECONNECTING

/** The pure transition rules of a connection. */
object ConnectionStateMachine {

    val INITIAL = ConnectionStatus(DISCONNECTED)

    /** The status after [event], or null when [event] is refused in the current state. */
    fun next(
        status: ConnectionStatus,
        event: ConnectionEvent,
        locationName: String? = null,
        serverId: String? = null,
        errorCode: ErrorCode? = null,
        errorMessage: String? = null,
    ): ConnectionStatus? {
        val underway = status.state == CONNECTING || status.state == RECONNECTING
        return when (event) {
            // A connect while one is underway, or while connected, is refused.
            ConnectionEvent.CONNECT_REQUESTED ->
                if (status.state == DISCONNECTED || status.state == ERROR) ConnectionStatus(CONNECTING) else null
            // After a disconnect no attempt may report back.
            ConnectionEvent.TUNNEL_UP ->
                if (underway) status.copy(state = CONNECTED, serverId = serverId, locationName = locationName, errorCode = null, errorMessage = null) else null
            ConnectionEvent.ATTEMPT_FAILED ->
                if (underway) status.copy(attempt = status.attempt + 1, errorCode = errorCode, errorMessage = errorMessage) else null
            ConnectionEvent.GAVE_UP ->
                if (underway) status.copy(state = ERROR, errorCode = errorCode, errorMessage = errorMessage) else null
            // The run that follows starts counting its attempts afresh.
            ConnectionEvent.NETWORK_LOST ->
                if (status.state == CONNECTED) status.copy(state = RECONNECTING, attempt = 0) else null
            ConnectionEvent.DISCONNECT_REQUESTED -> INITIAL
        }
    }
}
