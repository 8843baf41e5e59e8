/*
 * Forces an update check on demand, toasting before it starts and toasting each message the check
 * reports.
 */
package com.alvodex.ojtranslator

import android.widget.Toast

suspend fun MainActivity.checkForUpdatesManually() {
    Toast.makeText(applicationContext, "Prüfe auf Updates...", Toast.LENGTH_SHORT).show()
    updateManager.check(
        reminderAfterDays = 14,
        force = true,
    ) { message ->
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }
}
