/*
 * Maps the two platform wire strings to constants, and parseOrNull gives null for anything else.
 */
package com.torvaren.android.net.generated

enum class Platform(val wire: String) {
    ANDROID("android"),
    EXTENSION("extension");

    companion object {
        fun parseOrNull(value: String?): Platform? = values().firstOrNull { it.wire == value }
    }
}
