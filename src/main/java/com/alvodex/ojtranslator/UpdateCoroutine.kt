/*
 * The launch block for the update dialog's update button: downloads the offered APK through the
 * activity's update manager, which checks it and hands it to the installer.
 */
package com.alvodex.ojtranslator

import com.alvodex.ojtranslator.core.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope

class UpdateCoroutine(
    private val activity: MainActivity,
    private val info: UpdateInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.updateManager.startDownload(activity, info)
    }
}
