/*
 * The launch block for "Nach Updates suchen": runs the manual update check, which toasts its
 * progress and result.
 */
package com.alvodex.ojtranslator

import kotlinx.coroutines.CoroutineScope

class ManualUpdateCheckCoroutine(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.checkForUpdatesManually()
    }
}
