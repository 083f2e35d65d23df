/*
 * One server's endpoint and port, tied to its location through locationId.
 */
package com.torvaren.android.net

import com.torvaren.android.net.generated.ServerStatus

data class Server(
    val id: String,
    val locationId: String,
    val endpoint: String,
    val port: Int,
    val status: ServerStatus
)
