package com.torvaren.android.net

/**
 * The reply to an [HttpRequest]. The body is read whole even on a non-2xx status, because it
 * carries the typed error object.
 */
data class HttpResponse(
    val status: Int,
    val body: String,
)
