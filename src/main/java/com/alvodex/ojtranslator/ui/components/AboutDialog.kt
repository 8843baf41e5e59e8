/*
 * The about dialog: the app's name, its version from BuildConfig, a short description and a button
 * that starts an update check.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.BuildConfig

/**
 * Stateless: the caller shows the dialog by composing it and hides it through onDismiss. Tapping
 * outside, pressing back and "Schließen" all call onDismiss. "Nach Updates suchen" only calls
 * onCheckForUpdates, so the dialog stays open unless the caller removes it.
 */
@Composable
fun AboutDialog(
    onDismiss: () -> Unit,
    onCheckForUpdates: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Über OjTranslator") },
        text = {
            Column {
                Text("OjTranslator", style = MaterialTheme.typography.titleMedium)
                // VERSION_NAME is a constant generated at build time, so this always shows the
                // version of the build that is running.
                Text("Version ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodyMedium)
                // The 8 dp gap separates the name and version lines from the description below
                // them.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "Live-Übersetzung gesprochener Sprache: offline oder über DeepL und Gemini.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Schließen") }
        },
        dismissButton = {
            TextButton(onClick = onCheckForUpdates) { Text("Nach Updates suchen") }
        },
    )
}
