/*
 * The update dialog that MainContent draws over the main screen, one look per UpdateUiState: an
 * offered version with its release notes, the download's progress, a note that the installer was
 * opened, or an error. Idle and Checking show nothing, so a background check never blocks the
 * screen.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.update.UpdateInfo
import com.alvodex.ojtranslator.core.update.UpdateUiState

/**
 * Picks the dialog purely from the type of state. It keeps no state and starts nothing itself.
 * Only the Available dialog hands something back: its confirm button passes the offered info to
 * onUpdate. Every other button and dismissal calls onDismiss, and moving between states is left to
 * whoever owns the state.
 */
@Composable
fun UpdateDialog(
    state: UpdateUiState,
    onUpdate: (UpdateInfo) -> Unit,
    onDismiss: () -> Unit,
) {
    when (state) {
        is UpdateUiState.Idle, is UpdateUiState.Checking -> Unit

        is UpdateUiState.Available -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Update verfügbar") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // versionName comes from the same UpdateInfo that the confirm button passes to
                    // onUpdate.
                    Text("Version ${state.info.versionName} ist verfügbar.")
                    // The notes and their spacer appear only when the notes are not blank. The
                    // column scrolls so that long notes stay readable inside the dialog.
                    if (state.info.releaseNotes.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(state.info.releaseNotes, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { onUpdate(state.info) }) { Text("Jetzt aktualisieren") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("Später") }
            },
        )

        // The download cannot be dismissed halfway; it ends in ReadyToInstall or Error.
        is UpdateUiState.Downloading -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Update wird geladen") },
            text = {
                Column {
                    // Progress is clamped to 0..1 for both the bar and the percentage. Example:
                    // 0.427 shows a bar at 0.427 and "42 %", since toInt truncates. A value of 1.3
                    // shows a full bar and "100 %".
                    LinearProgressIndicator(
                        progress = { state.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("${(state.progress.coerceIn(0f, 1f) * 100).toInt()} %")
                }
            },
            confirmButton = {},
        )

        is UpdateUiState.ReadyToInstall -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Update bereit") },
            text = { Text("Version ${state.info.versionName} wurde geprüft. Die Installation wurde geöffnet.") },
            confirmButton = {
                TextButton(onClick = onDismiss) { Text("Schließen") }
            },
        )

        is UpdateUiState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Update fehlgeschlagen") },
            text = { Text(state.message) },
            confirmButton = {
                TextButton(onClick = onDismiss) { Text("Schließen") }
            },
        )
    }
}
