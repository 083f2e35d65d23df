package com.torvaren.android.net

/** One request on the wire: method, absolute URL, headers, optional body. */
data class HttpRequest(
    val method: String,
    /** Absolute: configured base URL plus the request path. */
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    /** Raw JSON body, null for a body-less request (logout has none at all). */
    val body: String? = null,
)
