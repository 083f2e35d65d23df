package com.torvaren.android.update

import java.io.File
import java.io.IOException

/** Fetches a URL to disk. */
fun interface FileDownloader {
    /**
     * @throws IOException on a transport error
     */
    @Throws(IOException::class)
    fun download(url: String, target: File)
}
