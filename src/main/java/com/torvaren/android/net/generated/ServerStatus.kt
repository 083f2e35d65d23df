/*
 * Maps server status wire strings to constants, and parseOrNull gives null for null or unknown
 * values such as "offline".
 */
package com.torvaren.android.net.generated

enum class ServerStatus(val wire: String) {
    ONLINE("online"),
    DEGRADED("degraded"),
    NEAR_CAPACITY("near_capacity");

    companion object {
        fun parseOrNull(value: String?): ServerStatus? = values().firstOrNull { it.wire == value }
    }
}
