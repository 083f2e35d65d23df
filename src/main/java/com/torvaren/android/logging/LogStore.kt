package com.torvaren.android.logging

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Хранилище технического лога: текстовые файлы, по одному на каждый час, имя - `tech-yyyyMMdd-HH.log`.
 *
 * Разбивка по часам даёт простую очистку - просроченный час удаляется целиком.
 */
class LogStore(
    private val directory: File,
    private val redactor: Redactor,
    private val retentionMillis: Long = DEFAULT_RETENTION_MILLIS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Пишет одну строку. Сообщение проходит через редактор. */
    @Synchronized
    fun append(
        tag: String,
        message: String,
    ) {
        val now = clock()
        // Every append prunes first, so expired hours are removed as long as logging continues.
        prune(now)
        directory.mkdirs()
        val line = "${timestampFormat.format(Date(now))} [$tag] ${redactor.redact(message)}\n"
        File(directory, fileName(now)).appendText(line)
    }

    /** Удаляет часы, выпавшие из окна хранения. Всегда сканирует каталог целиком. */
    @Synchronized
    fun prune(now: Long = clock()) {
        val oldest = now - retentionMillis
        directory.listFiles()?.forEach { file ->
            val hourStart = bucketOf(file)
            // A file is removed only once its whole hour is outside the window. With the 24-hour
            // default and now at 10:30, the previous day's 09:00 file ends at 10:00 and is
            // deleted, but the 10:00 file is kept.
            if (hourStart != null && hourStart + BUCKET_MILLIS <= oldest) {
                file.delete()
            }
        }
    }

    /** Файлы лога в порядке старые -> новые. */
    @Synchronized
    fun files(): List<File> =
        directory.listFiles()
            ?.filter { bucketOf(it) != null }
            ?.sortedBy { it.name }
            ?: emptyList()

    /**
     * Fixed-width UTC stamps make name order equal time order, which files() relies on.
     */
    private fun fileName(timestamp: Long): String = PREFIX + bucketFormat.format(Date(timestamp)) + SUFFIX

    /**
     * Начало часа, который покрывает файл, или `null`, если имя файла не похоже на файл лога.
     */
    private fun bucketOf(file: File): Long? {
        // Names without the prefix and suffix, or with an unparseable stamp, give null, so such
        // files are never pruned or listed.
        val stamp = file.name.takeIf { it.startsWith(PREFIX) && it.endsWith(SUFFIX) } ?: return null
        val bucket = stamp.removePrefix(PREFIX).removeSuffix(SUFFIX)
        return runCatching { bucketFormat.parse(bucket)?.time }.getOrNull()
    }

    private val bucketFormat =
        SimpleDateFormat(BUCKET_PATTERN, Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    private val timestampFormat =
        SimpleDateFormat(TIMESTAMP_PATTERN, Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    private companion object {
        const val PREFIX = "tech-"
        const val SUFFIX = ".log"
        const val BUCKET_PATTERN = "yyyyMMdd-HH"
        const val TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        const val BUCKET_MILLIS = 3_600_000L
        const val DEFAULT_RETENTION_MILLIS = 86_400_000L
    }
}
