/*
 * Starts the system package installer for an APK file. It checks that the file exists, then builds
 * a content URI whose authority is the app's package name plus a suffix, and sends it in a VIEW
 * intent. Every failure comes back as a failed Result instead of being thrown.
 */
package com.alvodex.ojtranslator.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * APK-Installation über FileProvider + VIEW-Intent.
 */
class DefaultAppInstaller(
    private val authoritySuffix: String = ".fileprovider",
    private val uriProvider: ((Context, String, File) -> Uri?)? = null,
) : AppInstaller {

    override fun triggerInstall(context: Context, apkFile: File): Result<Unit> = try {
        if (!apkFile.exists()) {
            Result.failure(IllegalArgumentException("APK file does not exist: ${apkFile.absolutePath}"))
        } else {
            // For example, package "com.example" with the default suffix gives
            // "com.example.fileprovider". FileProvider.getUriForFile throws if no provider with
            // that authority covers the file, and the catch below turns that into a failure.
            val authority = context.packageName + authoritySuffix
            // Ohne uriProvider oder bei null-Ergebnis wird FileProvider.getUriForFile verwendet.
            val contentUri: Uri = (
                uriProvider?.invoke(context, authority, apkFile)
                    ?: FileProvider.getUriForFile(context, authority, apkFile)
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-activity context, and the read grant lets
                // the installer open the content URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(installIntent)
            Result.success(Unit)
        }
    } catch (e: Exception) {
        // This also covers startActivity failing, for example when no app handles the intent.
        Result.failure(e)
    }
}
