/*
 * Hands a downloaded APK file to the system package installer.
 */
package com.alvodex.ojtranslator.core.update

import android.content.Context
import java.io.File

interface AppInstaller {
    fun triggerInstall(context: Context, apkFile: File): Result<Unit>
}
