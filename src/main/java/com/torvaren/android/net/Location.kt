package com.torvaren.android.net

/** The location carried by the connection. */
data class Location(
    /** Opaque identifier. */
    val id: String,
    val country: String,
    val displayName: String,
)
