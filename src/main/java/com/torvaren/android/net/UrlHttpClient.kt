package com.torvaren.android.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * [HttpClient] over [HttpURLConnection]. The body of a non-2xx reply is read too; only a
 * transport failure throws.
 */
class UrlHttpClient(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) : HttpClient {

    @Throws(IOException::class)
    override fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (request.body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(request.body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // A non-2xx reply carries its body on the error stream, which is null when empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return HttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }
}
