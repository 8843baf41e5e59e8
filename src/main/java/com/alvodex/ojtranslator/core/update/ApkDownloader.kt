/*
 * Downloads an APK into a destination file, reporting progress from 0 to 1, and accepts it only
 * when its SHA-256 checksum matches the expected one.
 */
package com.alvodex.ojtranslator.core.update

import java.io.File

interface ApkDownloader {
    suspend fun downloadApk(
        url: String,
        expectedSha256: String,
        destinationFile: File,
        onProgress: ((Float) -> Unit)?,
    ): DownloadResult
}
