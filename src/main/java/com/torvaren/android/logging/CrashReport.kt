package com.torvaren.android.logging

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Хранит отчёт о последнем сбое процесса в файле, откуда его можно поднять при следующем запуске.
 */
class CrashReport(
    private val directory: File,
    private val redactor: Redactor,
) {
    /**
     * Записывает время, сведения о сборке, имя потока и стек ошибки. Ошибки записи игнорируются.
     */
    fun save(
        thread: Thread,
        error: Throwable,
        buildInfo: String,
    ) {
        val stackTrace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        val text =
            buildString {
                appendLine(timestampFormat.format(Date()))
                appendLine(buildInfo)
                appendLine("thread: ${thread.name}")
                appendLine()
                append(stackTrace)
            }
        // Any failure is dropped, so save never throws.
        runCatching {
            directory.mkdirs()
            // The whole report is redacted, so build info and the thread name are masked along
            // with exception messages inside the stack trace.
            file.writeText(redactor.redact(text))
        }
    }

    /** Отчёт прошлого запуска или `null`, когда его нет или он не читается. */
    fun pending(): String? = runCatching { if (file.isFile) file.readText() else null }.getOrNull()

    /** Удаляет сохранённый отчёт. */
    fun clear() {
        runCatching { file.delete() }
    }

    /**
     * Every save overwrites this one file, so only the latest crash is kept until clear().
     */
    private val file: File get() = File(directory, FILE_NAME)

    private val timestampFormat =
        SimpleDateFormat(TIMESTAMP_PATTERN, Locale.ROOT).apply {
            // UTC matches the literal 'Z' in the pattern.
            timeZone = TimeZone.getTimeZone("UTC")
        }

    private companion object {
        const val FILE_NAME = "last-crash.txt"
        const val TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    }
}
