package com.torvaren.android.vpn

import com.torvaren.android.net.generated.ErrorCode

/**
 * One snapshot of the connection. [attempt] counts the failed attempts of the current run;
 * the error fields describe the last failure.
 */
data class ConnectionStatus(
    val state: ConnectionState,
    val attempt: Int = 0,
    val serverId: String? = null,
    val locationName: String? = null,
    val errorCode: ErrorCode? = null,
    val errorMessage: String? = null,
)
