/*
 * Turns ConnectivityManager callbacks for the default network into two boolean signals. The first
 * reports whether a network is present, and the second whether that network sits behind a captive
 * portal. The same callback object is registered by start() and unregistered by stop().
 */
package com.torvaren.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Follows the default network: reports it coming or going, and whether it is held behind a
 * captive portal.
 */
class NetworkMonitor(
    context: Context,
    private val onNetworkChanged: (Boolean) -> Unit,
    private val onPortalChanged: (Boolean) -> Unit,
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkChanged(true)

        // The portal flag is cleared before the loss is reported, so a listener never pairs "no
        // network" with a stale portal.
        override fun onLost(network: Network) {
            onPortalChanged(false)
            onNetworkChanged(false)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            onPortalChanged(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL))
    }

    fun start() {
        connectivity.registerDefaultNetworkCallback(callback)
    }

    /**
     * Calling this without an earlier start() makes ConnectivityManager throw
     * IllegalArgumentException for an unregistered callback.
     */
    fun stop() {
        connectivity.unregisterNetworkCallback(callback)
    }
}
