/*
 * Runs VpnTunnelService in Robolectric with intents carrying its actions. It checks how the
 * service ties the controller, tunnel session, notification and network callbacks together. The
 * helpers start the service once with startId 1 and send later commands to the same instance with
 * startId 2, calling settle after each before asserting. Network events go through the one
 * callback the service registered with ConnectivityManager, with network 2 standing for a network
 * that comes back.
 */
package com.torvaren.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torvaren.android.ui.MainActivity
import com.torvaren.android.vpn.ConnectionState
import com.torvaren.android.vpn.TunnelState
import com.torvaren.android.vpn.VpnTunnelService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class VpnTunnelServiceTest : Harness() {

    private fun service(action: String): ServiceController<VpnTunnelService> =
        Robolectric.buildService(VpnTunnelService::class.java, Intent(action)).create().startCommand(0, 1).also { settle() }

    private fun command(service: ServiceController<VpnTunnelService>, action: String) {
        service.withIntent(Intent(action)).startCommand(0, 2)
        settle()
    }

    /**
     * single() throws unless exactly one network callback is registered, so a second registration
     * fails the test here.
     */
    private val network get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

    private fun networkBack() {
        network.onAvailable(ShadowNetwork.newInstance(2))
        settle()
    }

    private val state get() = container.controller.status().state

    @Test
    fun disconnectTakesTheTunnelDownDeletesTheConnectionAndStopsTheService() {
        signIn()
        // ACTION_CONNECT brings the connection up before the disconnect is sent to the same
        // service.
        val service = service(VpnTunnelService.ACTION_CONNECT)
        assertEquals(ConnectionState.CONNECTED, state)

        command(service, VpnTunnelService.ACTION_DISCONNECT)

        assertEquals(ConnectionState.DISCONNECTED, state)
        assertEquals(TunnelState.DOWN, container.tunnelSession.state())
        // The session no longer has a location, so disconnecting also removed the connection on
        // the API side.
        assertNull(container.api.session().location)
        // The service stops itself once disconnected with the tunnel down.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun autoConnectFollowsTheSettingAndTheUsersDisconnect() {
        signIn()
        // With autoConnect still off, ACTION_AUTO_CONNECT leaves the connection down.
        val service = service(VpnTunnelService.ACTION_AUTO_CONNECT)
        assertEquals(ConnectionState.DISCONNECTED, state)

        container.preferences.autoConnect = true
        // The user's own disconnect outweighs autoConnect when the network comes back.
        container.preferences.disconnectedByUser = true
        networkBack()
        assertEquals(ConnectionState.DISCONNECTED, state)

        // Opening the app asks the service to connect on its own.
        container.preferences.disconnectedByUser = false
        // Setting up MainActivity starts the service with an intent. Replaying its action on the
        // running service connects.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        command(service, shadowOf(app).nextStartedService.action!!)
        assertEquals(ConnectionState.CONNECTED, state)
    }

    @Test
    fun aNetworkChangeUnderALiveTunnelReestablishesIt() {
        signIn()
        service(VpnTunnelService.ACTION_CONNECT)
        val before = backendConfig()!!.`interface`.addresses
        // The listener collects every state reported from here on.
        val seen = mutableListOf<ConnectionState>()
        container.controller.addListener { seen.add(it.state) }

        networkBack()

        // The tunnel passes through RECONNECTING back to CONNECTED. The interface addresses then
        // differ, so a fresh config was brought up.
        assertEquals(listOf(ConnectionState.CONNECTED, ConnectionState.RECONNECTING, ConnectionState.CONNECTED), seen)
        assertFalse(before == backendConfig()!!.`interface`.addresses)
    }

    @Test
    fun aCaptivePortalIsRecordedAndThePauseHoldsAutoConnectOff() {
        container.preferences.autoConnect = true
        signIn()
        val service = service(VpnTunnelService.ACTION_AUTO_CONNECT)
        val captive = ShadowNetworkCapabilities.newInstance()
        shadowOf(captive).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

        // Reporting a captive-portal capability on a network sets the container's portal flag.
        network.onCapabilitiesChanged(ShadowNetwork.newInstance(2), captive)
        assertTrue(container.portalSuspected)
        command(service, VpnTunnelService.ACTION_PAUSE_FOR_PORTAL)
        // Once paused for the portal, a returning network does not reconnect despite autoConnect.
        networkBack()

        assertTrue(container.controller.isPaused)
        assertEquals(ConnectionState.DISCONNECTED, state)
        assertEquals(TunnelState.DOWN, container.tunnelSession.state())
    }

    @Test
    fun theNotificationFollowsTheStateAndOpensTheApp() {
        signIn()
        service(VpnTunnelService.ACTION_CONNECT)

        // The service's notification is read under id 1, and its text matches the connected
        // string.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

        assertEquals(app.getString(R.string.notification_connected), notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens MainActivity.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }
}
