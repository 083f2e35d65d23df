/*
 * Service health as parsed; Parse.serviceStatus defaults to operational with connections allowed.
 */
package com.torvaren.android.net

data class ServiceStatus(
    val status: String,
    val newConnectionsAllowed: Boolean,
    val message: String?
)
