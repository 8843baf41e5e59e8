/*
 * The items of the main screen's overflow menu, handed to DropdownMenu as its content. Each item
 * closes the menu first and then acts by setting one of the shared flags, or by starting an
 * update check.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState

/**
 * Returns the menu's content lambda. Clearing the feed is offered only while there is history, and
 * only raises the confirmation flag: the dialog's confirm button clears it.
 */
@Suppress("FunctionName")
internal fun MainScreenMenuContent(
    onCheckForUpdates: () -> Unit,
    uiState: TranslationUiState,
    showDiagnostics: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    showClearConfirmDialog: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text("Audio-Diagnose") },
        onClick = {
            showMenu.value = false
            showDiagnostics.value = !showDiagnostics.value
        },
    )
    DropdownMenuItem(
        text = { Text("Translator-Feed leeren") },
        enabled = uiState.conversationHistory.isNotEmpty(),
        onClick = {
            showMenu.value = false
            showClearConfirmDialog.value = true
        },
    )
    DropdownMenuItem(
        text = { Text("Nach Updates suchen") },
        onClick = {
            showMenu.value = false
            onCheckForUpdates()
        },
    )
    DropdownMenuItem(
        text = { Text("Über OjTranslator") },
        onClick = {
            showMenu.value = false
            showAboutDialog.value = true
        },
    )
}
