/*
 * Outcome of an APK download: the downloaded file, a checksum mismatch carrying expected and
 * actual values, or an error with an optional cause.
 */
package com.alvodex.ojtranslator.core.update

import java.io.File

/**
 * Ergebnis eines APK-Downloads. Sealed hierarchy forces exhaustive `when` at consumer sites.
 */
sealed class DownloadResult {
    data class Success(val apkFile: File) : DownloadResult()
    data class ChecksumMismatch(val expected: String, val actual: String) : DownloadResult()
    data class Error(val message: String, val cause: Throwable? = null) : DownloadResult()
}
