/*
 * Outcome of one update check: newer release info, nothing newer, or a failure.
 */
package com.alvodex.ojtranslator.core.update

sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult()
    object NoUpdateAvailable : UpdateCheckResult()
    data class Error(val message: String, val cause: Throwable? = null) : UpdateCheckResult()
}
