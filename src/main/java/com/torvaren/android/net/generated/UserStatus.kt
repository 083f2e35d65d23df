/*
 * Maps the two user status wire strings to constants, and parseOrNull gives null otherwise.
 */
package com.torvaren.android.net.generated

enum class UserStatus(val wire: String) {
    ACTIVE("active"),
    BLOCKED("blocked");

    companion object {
        fun parseOrNull(value: String?): UserStatus? = values().firstOrNull { it.wire == value }
    }
}
