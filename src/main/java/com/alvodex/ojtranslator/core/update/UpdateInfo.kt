/*
 * One release offered by the update manifest: its version name and code, release date, the HTTPS
 * address of the APK with its SHA-256 checksum and size, and the release notes.
 */
package com.alvodex.ojtranslator.core.update

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val releaseDate: String,
    val apkUrl: String,
    val sha256: String,
    val fileSizeBytes: Long,
    val releaseNotes: String,
)
