/*
 * Renders the trailing part of the main screen's top bar into the caller's Row: a status pill for
 * the audio hardware, a copy-all button shown only when there is history, a settings button and an
 * overflow menu. Every control works by setting one of the shared MutableState<Boolean> flags
 * passed in, so whatever observes those flags decides what actually appears. The pill and the
 * settings icon set the same flag. The menu flag is the only one this code also clears, on
 * dismiss.
 */
package com.alvodex.ojtranslator.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.util.ClipboardUtils

/**
 * Content is named in PascalCase like other composables, which the function-naming lint would
 * otherwise flag.
 */
@Suppress("FunctionName")
internal class MainScreenTopBarContent(
    private val hardwareLabel: String,
    private val uiState: TranslationUiState,
    private val context: Context,
    private val showSettingsDialog: MutableState<Boolean>,
    private val hardwareDotColor: Color,
    private val showMenu: MutableState<Boolean>,
    private val onCheckForUpdates: () -> Unit,
    private val showDiagnostics: MutableState<Boolean>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showClearConfirmDialog: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        val pillShape = RoundedCornerShape(16.dp)
        val borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
        val backgroundColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)

        // The clip uses the same 16dp radius as the surface shape, so the click ripple stays
        // inside the rounded pill instead of filling a rectangle.
        Surface(
            modifier = Modifier
                .clip(pillShape)
                .clickable { showSettingsDialog.value = true }
                .semantics {
                    // The spoken description combines the live hardware label with the tap hint,
                    // because the pill's only visible content is a dot and a label.
                    contentDescription = "Audio-Hardware Status: $hardwareLabel. " +
                        "Tippen für Einstellungen."
                },
            shape = pillShape,
            color = backgroundColor,
            border = BorderStroke(0.8.dp, borderColor),
        ) {
            MainScreenStatusContent(
                hardwareDotColor = hardwareDotColor,
                hardwareLabel = hardwareLabel,
            )
        }

        // The button is left out entirely while the history is empty, so the copy action never
        // puts an empty transcript on the clipboard.
        if (uiState.conversationHistory.isNotEmpty()) {
            IconButton(
                onClick = {
                    val fullTranscript = uiState.conversationHistory.joinToString(separator = "\n\n") { item ->
                        item.exportableText
                    }
                    ClipboardUtils.copyToClipboard(
                        context = context,
                        label = "OJ Translator Verlauf",
                        text = fullTranscript,
                        successMessage = "Gesamter Verlauf in Zwischenablage kopiert",
                    )
                },
            ) {
                Icon(
                    imageVector = Icons.Filled.ContentCopy,
                    contentDescription = "Gesamten Verlauf kopieren",
                )
            }
        }

        IconButton(
            onClick = { showSettingsDialog.value = true },
            modifier = Modifier.size(36.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = "Einstellungen öffnen",
            )
        }

        // The Box gives the DropdownMenu a parent positioned at the menu button, so the popup
        // opens anchored to that button rather than elsewhere in the Row.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { showMenu.value = true },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Menu,
                    contentDescription = "Menü öffnen",
                )
            }

            // Visibility follows showMenu.value on each recomposition. Tapping outside the menu or
            // pressing back resets the flag through onDismissRequest.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
                content = MainScreenMenuContent(
                    onCheckForUpdates = onCheckForUpdates,
                    uiState = uiState,
                    showDiagnostics = showDiagnostics,
                    showMenu = showMenu,
                    showAboutDialog = showAboutDialog,
                    showClearConfirmDialog = showClearConfirmDialog,
                ),
            )
        }
    }
}
