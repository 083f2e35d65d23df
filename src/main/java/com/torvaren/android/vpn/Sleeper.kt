/*
 * One-method functional interface, so a lambda can stand in for sleeping.
 */
package com.torvaren.android.vpn

fun interface Sleeper {
    fun sleep(millis: Long)
}
