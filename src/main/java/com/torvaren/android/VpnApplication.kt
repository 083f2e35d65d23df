package com.torvaren.android

import android.app.Application
import android.os.Build
import com.torvaren.android.logging.CrashReport
import java.io.File

/**
 * Process-wide setup.
 *
 * Builds the [AppContainer] and installs an exception handler.
 */
class VpnApplication : Application() {

    lateinit var container: AppContainer
        private set

    lateinit var crashReport: CrashReport
        private set

    override fun onCreate() {
        super.onCreate()
        // Built before the handler is installed, so a crash inside AppContainer construction is
        // not written by it.
        container = AppContainer(this)
        crashReport = CrashReport(File(filesDir, "logs"), container.redactor)
        installCrashHandler()
        container.log.info(TAG, "application started, brand=examplevpn, api=https://api.examplevpn.example/api/v1")
    }

    /**
     * Writes a local crash report, then hands the exception to whatever handler was installed
     * first.
     */
    private fun installCrashHandler() {
        // Captured before replacing it, so the chain still reaches the earlier handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Whatever happens inside here, the exception still has to reach the previous
            // handler below.
            runCatching {
                // If saving throws, the log line is skipped, but the previous handler below still
                // runs.
                crashReport.save(thread, throwable, "examplevpn ${BuildConfig.VERSION_NAME}, android ${Build.VERSION.SDK_INT}")
                container.log.error(TAG, "uncaught exception", throwable)
            }
            // With no earlier handler, nothing further runs from here.
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        private const val TAG = "VpnApplication"
    }
}
