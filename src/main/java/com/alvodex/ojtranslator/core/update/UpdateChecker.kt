/*
 * Asks an update endpoint whether a release newer than the installed version code exists.
 */
package com.alvodex.ojtranslator.core.update

interface UpdateChecker {
    suspend fun checkForUpdate(
        endpointUrl: String,
        currentVersionCode: Int,
        isDebug: Boolean,
    ): UpdateCheckResult
}
