package com.torvaren.android.net

import java.io.IOException

/** The transport the API client needs: one JSON request, one reply. */
fun interface HttpClient {
    /**
     * Sends [request]. Implementations must not throw on a non-2xx reply. Throws only on a
     * transport failure, which [ApiClient] reports as the service being unavailable.
     */
    @Throws(IOException::class)
    fun execute(request: HttpRequest): HttpResponse
}
