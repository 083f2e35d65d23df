package com.torvaren.android.update

import com.torvaren.android.logging.TechLog
import com.torvaren.android.net.Release
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Downloads the APK a release points to and refuses anything that does not match the
 * size and digest the release advertises.
 *
 * The size is checked first: it is cheap and catches a truncated download before the
 * file is read to hash it.
 */
class ApkDownloader(
    private val downloader: FileDownloader,
    private val cacheDir: File,
    private val log: TechLog,
) {

    /** @return the verified file, or throws [UpdateException]. */
    fun fetch(release: Release): File {
        // The version in the name keeps files of different releases apart; a retry of the same
        // release reuses the same path.
        val target = File(cacheDir, "update-${release.version}.apk")
        // A partial file from a previous attempt must never be reused by mistake.
        target.delete()
        // Creates the cache directory if it is missing, so the download has somewhere to write.
        cacheDir.mkdirs()

        try {
            downloader.download(release.artifact.url, target)
        } catch (e: IOException) {
            // Any partial file is removed before the failure is reported, so nothing unverified is
            // left behind.
            target.delete()
            throw UpdateException("download failed: ${e.message}")
        }

        // verify returns a reason only on mismatch; a rejected file is deleted before throwing.
        verify(target, release)?.let { reason ->
            target.delete()
            log.error(TAG, "downloaded apk rejected: $reason")
            throw UpdateException(reason)
        }

        log.info(TAG, "apk ${release.version} downloaded and verified")
        return target
    }

    companion object {
        private const val TAG = "ApkDownloader"

        /** @return null when the file matches, otherwise why it must be discarded. */
        fun verify(file: File, release: Release): String? {
            if (!file.isFile) return "file is missing"
            // A size of zero or less skips the size check, but the digest is still compared.
            if (release.artifact.sizeBytes > 0 && file.length() != release.artifact.sizeBytes) {
                return "size ${file.length()} does not match ${release.artifact.sizeBytes}"
            }
            val actual = sha256(file)
            // Case is ignored because the advertised digest may be upper-case hex while sha256
            // always produces lower-case.
            if (!actual.equals(release.artifact.sha256, ignoreCase = true)) {
                return "checksum $actual does not match ${release.artifact.sha256}"
            }
            return null
        }

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of stream.
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Two lower-case hex digits per byte, so SHA-256 always gives 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
