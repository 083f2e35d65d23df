/*
 * Streams a URL's response body into the target file in 64 KiB chunks. It throws IOException for a
 * non-HTTPS URL, a non-2xx status or a body past maxBytes. ApkDownloader deletes the partial file
 * and rethrows as UpdateException.
 */
package com.torvaren.android.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * HTTPS-only, size-capped download.
 */
class UrlFileDownloader(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
    private val maxBytes: Long = 300L * 1024 * 1024,
) : FileDownloader {

    override fun download(url: String, target: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (connection !is HttpsURLConnection) {
            throw IOException("the update must be fetched over https")
        }
        try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = true

            val code = connection.responseCode
            // Reading responseCode sends the request; on a non-2xx status the target file is never
            // opened, so nothing is written.
            if (code !in 200..299) throw IOException("HTTP $code")

            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        total += read
                        // The cap is checked before writing, so disk never holds more than
                        // maxBytes; the chunk that crosses it throws unwritten.
                        if (total > maxBytes) {
                            throw IOException("the update is larger than $maxBytes bytes")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            // Runs after success and after every throw above.
            connection.disconnect()
        }
    }
}
