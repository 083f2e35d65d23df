package com.torvaren.android.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a verified APK to the platform installer.
 *
 * The file has to leave our process private storage to be installable, and only
 * through a content URI.
 */
class ApkInstaller(private val context: Context) {

    fun install(apk: File) {
        // The authority must match a FileProvider whose paths cover the APK's directory, otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        // The read grant lets the installer open the URI, and NEW_TASK is required when the
        // context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
