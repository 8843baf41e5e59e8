/*
 * Works out which runtime permissions the app needs for an API level and checks them against what
 * the user has granted. getRequiredPermissions is the single list that both the all-granted check
 * and the missing-permissions check use, so adding a permission there updates both. When
 * permissions stay denied, createSettingsIntent opens the app's system settings page.
 */
package com.alvodex.ojtranslator.core.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Verwaltet Laufzeitberechtigungen für die App.
 */
object PermissionManager {

    /** Alle Berechtigungen, die die App für die angegebene SDK-Version benötigt. */
    fun getRequiredPermissions(sdkInt: Int = Build.VERSION.SDK_INT): List<String> {
        val permissions = mutableListOf<String>()

        // Mikrofon
        permissions.add(Manifest.permission.RECORD_AUDIO)

        // BLUETOOTH_CONNECT (API 31+)
        if (sdkInt >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        // POST_NOTIFICATIONS (API 33+)
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        return permissions
    }

    /** Prüft, ob eine bestimmte Berechtigung erteilt wurde. */
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }

    /** Prüft, ob alle erforderlichen Berechtigungen erteilt wurden. */
    fun areAllPermissionsGranted(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): Boolean {
        return getRequiredPermissions(sdkInt).all { isPermissionGranted(context, it) }
    }

    /** Gibt die Liste der noch benötigten Berechtigungen zurück. */
    fun getMissingPermissions(context: Context, sdkInt: Int = Build.VERSION.SDK_INT): List<String> {
        // Keeps the order of getRequiredPermissions, and is empty exactly when
        // areAllPermissionsGranted is true for the same sdkInt.
        return getRequiredPermissions(sdkInt).filterNot { isPermissionGranted(context, it) }
    }

    /** Intent zum Öffnen der App-Einstellungen. */
    fun createSettingsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            // NEW_TASK lets the intent be started from a non-Activity context such as the
            // application context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }
}
