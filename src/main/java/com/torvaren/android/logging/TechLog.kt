package com.torvaren.android.logging

import android.util.Log

/**
 * Точка входа для записей технического лога приложения. Любое сообщение, прежде чем попасть в logcat или в файл, проходит через [Redactor].
 */
class TechLog(
    private val store: LogStore,
    private val redactor: Redactor,
) {
    /** Дословный секрет - после этого [info] и [error] маскируют его и в logcat, и в файле. */
    fun registerSecret(value: String) {
        redactor.registerSecret(value)
    }

    fun info(
        tag: String,
        message: String,
    ) {
        Log.i(tag, redactor.redact(message))
        // The raw message goes to the store, which redacts it itself.
        store.append(tag, message)
    }

    /**
     * [error] записывает только имя класса исключения, без его сообщения.
     */
    fun error(
        tag: String,
        message: String,
        error: Throwable? = null,
    ) {
        // The exception message and stack trace never reach logcat or the file.
        val line = if (error == null) message else "$message: ${error.javaClass.simpleName}"
        Log.e(tag, redactor.redact(line))
        store.append(tag, line)
    }
}
