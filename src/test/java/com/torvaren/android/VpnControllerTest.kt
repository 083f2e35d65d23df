package com.torvaren.android

import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.vpn.ConnectionState
import com.torvaren.android.vpn.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Test

class VpnControllerTest : Harness() {

    @Test
    fun aFullLocationIsRetriedAtTheFallbacksLocation() {
        setCapacity(0, 0)
        signIn()

        container.controller.connect()

        val status = container.controller.status()
        assertEquals(ConnectionState.CONNECTED, status.state)
        assertEquals(1, status.attempt)
        // Server and location come from the fallback, ams-1 in Amsterdam.
        assertEquals("ams-1", status.serverId)
        assertEquals("Amsterdam", status.locationName)
        assertEquals(TunnelState.UP, container.tunnelSession.state())
    }

    /** Connects, then makes the server refuse this version, so re-establishing gives up at once. */
    private fun giveUpUnderALiveTunnel(killSwitch: Boolean): TunnelState {
        container.preferences.killSwitch = killSwitch
        signIn()
        container.controller.connect()
        standInData { it.getJSONObject("release").put("minimum_supported_version", "2.0.0") }

        // The network change is what sets off re-establishing the live tunnel.
        container.controller.onNetworkChanged(true)

        val status = container.controller.status()
        assertEquals(ConnectionState.ERROR, status.state)
        assertEquals(ErrorCode.UPGRADE_REQUIRED, status.errorCode)
        assertEquals("this app version is no longer supported", status.errorMessage)
        return container.tunnelSession.state()
    }

    @Test
    fun givingUpKeepsTheTunnelUpOnlyWithTheKillSwitch() {
        assertEquals(TunnelState.UP, giveUpUnderALiveTunnel(killSwitch = true))
    }

    @Test
    fun givingUpTakesTheTunnelDownWithoutTheKillSwitch() {
        assertEquals(TunnelState.DOWN, giveUpUnderALiveTunnel(killSwitch = false))
    }

    @Test
    fun aMandatoryUpdateRefusesToConnect() {
        standInData { it.getJSONObject("release").put("mandatory", true) }
        signIn()
        // The release is fetched before connect, so the refusal can rest on what the checker
        // holds.
        container.updateChecker.refresh()

        container.controller.connect()

        assertEquals(ErrorCode.UPGRADE_REQUIRED, container.controller.status().errorCode)
        assertEquals(TunnelState.DOWN, container.tunnelSession.state())
    }
}
