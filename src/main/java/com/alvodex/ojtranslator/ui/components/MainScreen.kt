/*
 * Draws the main translation screen from one TranslationUiState snapshot and reports every user
 * action back through callback parameters, so the caller owns all translation, audio and settings
 * state. The top bar shows the active audio input with a status dot. It can copy the whole history,
 * open the settings dialog or an overflow menu. The bottom bar pauses, resumes or stops
 * translation. The body stacks the mode and language selectors, an optional error banner, a
 * collapsible diagnostics panel and either the tandem view or the vertical feed. Only menu, dialog
 * and diagnostics visibility live here as local state, and everything else is recomputed from
 * uiState on each recomposition.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.alvodex.ojtranslator.core.audio.AudioInputMode
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.language.AppLanguages
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.ojtranslator.ui.theme.statusAmber
import com.alvodex.ojtranslator.ui.theme.statusGreen
import com.alvodex.ojtranslator.ui.theme.statusRed
import com.alvodex.ojtranslator.ui.theme.statusRedContainer

import java.util.Locale

/**
 * Every callback after modifier defaults to a no-op, so a caller can wire only the actions it
 * needs. A control whose callback is left at its default does nothing when tapped. Nothing here
 * changes uiState directly: the screen only shows new values after the caller supplies an updated
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNUSED_PARAMETER")
@Composable
fun MainScreen(
    uiState: TranslationUiState,
    onStartTranslation: () -> Unit,
    onStopTranslation: () -> Unit,
    onSourceLanguageSelected: (Locale) -> Unit,
    onTargetLanguageSelected: (Locale) -> Unit,
    modifier: Modifier = Modifier,
    onSwapLanguages: () -> Unit = {},
    onPauseListening: () -> Unit = {},
    onResumeListening: () -> Unit = {},
    onClearHistory: () -> Unit = {},
    onReplayUtterance: (UtteranceItem) -> Unit = {},
    onSelectInputDevice: (AudioInputSelection) -> Unit = {},
    onSelectOutputDevice: (AudioOutputSelection) -> Unit = {},
    onStartSignalMonitoring: () -> Unit = {},
    onStopSignalMonitoring: () -> Unit = {},
    onCheckForUpdates: () -> Unit = {},
    onTranslationModeChanged: (TranslationMode) -> Unit = {},
    onCloudProviderChanged: (CloudTranslationProvider) -> Unit = {},
    onGeminiApiKeyChanged: (String) -> Unit = {},
    onClearCustomGeminiApiKey: () -> Unit = {},
    onDeeplApiKeyChanged: (String) -> Unit = {},
    onDeeplFormalityChanged: (DeeplFormality) -> Unit = {},
    onCloudTimeoutMsChanged: (Long) -> Unit = {},
    onTtsVoicePreferenceChanged: (TtsVoicePreference) -> Unit = {},
    onModeToggle: (Boolean) -> Unit = {},
    onSpeakerAVoicePreferenceChanged: (TtsVoicePreference) -> Unit = {},
    onSpeakerBVoicePreferenceChanged: (TtsVoicePreference) -> Unit = {},
) {
    // The context is read from the composition so the top bar's copy-all button can reach the
    // clipboard.
    val context = LocalContext.current
    // Each flag is held with remember rather than saved instance state, so it resets to false when
    // MainScreen leaves composition or the activity is recreated. Opening a dialog only sets its
    // flag, and the matching if-block at the end of the function renders it.
    val menuState = remember { mutableStateOf(false) }
    val clearConfirmDialogState = remember { mutableStateOf(false) }
    var showClearConfirmDialog by clearConfirmDialogState
    // Unlike the other flags, this one opens no dialog; it toggles the inline diagnostics panel in
    // the body.
    val diagnosticsState = remember { mutableStateOf(false) }
    val showDiagnostics by diagnosticsState
    val settingsDialogState = remember { mutableStateOf(false) }
    var showSettingsDialog by settingsDialogState
    val aboutDialogState = remember { mutableStateOf(false) }
    var showAboutDialog by aboutDialogState

    // Sprachen-Liste für die Auswahl
    val supportedLanguages = remember { AppLanguages.asDropdownItems() }
    // Keyed on supportedLanguages, which is itself remembered without keys, so the mapping to
    // AppDropdownItem runs once for the life of this composition rather than on every
    // recomposition caused by uiState changes.
    val languageDropdownItems = remember(supportedLanguages) {
        // Each pair is destructured into its locale and display name, and the list order is kept,
        // so the dropdowns show languages in the order AppLanguages returns them.
        supportedLanguages.map { (locale, name) ->
            AppDropdownItem(locale, name)
        }
    }

    // Anzeigename der aktiven Audio-Eingabe
    val inputDisplayName = when {
        // Branch order sets the priority. An active stereo input wins even when a device name is
        // known: stereo true with a name such as "USB" still shows the stereo label.
        uiState.isStereoAudioActive -> "DJI Mic (Stereo)"
        // isNullOrBlank treats "" and "  " like null, so an empty name falls through to the mode
        // check. Any other name is shown exactly as reported.
        !uiState.inputDeviceName.isNullOrBlank() -> uiState.inputDeviceName
        // Reached only when there is no stereo input and no usable name. BUILTIN_MIC gives the
        // phone-microphone label, and every other mode gives the automatic label.
        uiState.inputSelection.mode == AudioInputMode.BUILTIN_MIC -> "Telefon-Mikrofon"
        else -> "Auto-Audio"
    }

    // Status-Punkt ist grün, wenn ein Signal erkannt wird, das Gerät bevorzugt ist oder ein Gerätename vorliegt.
    val isInputHardwareDetected = uiState.isSignalDetected || uiState.isInputDevicePreferred || !uiState.inputDeviceName.isNullOrBlank()
    // Any one of the three conditions is enough for green. Amber appears only with no signal, no
    // preferred device and a null or blank name. For example, signal false, preferred false and
    // name "Headset" still gives green.
    val inputDotColor = if (isInputHardwareDetected) statusGreen else statusAmber

    // Scaffold hands innerPadding, sized to the top and bottom bars, to the content lambda. The
    // body column applies it so the feed is not drawn underneath either bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text("OjTranslator")
                },
                actions = {
                    // One set of trailing controls: status pill, copy-all, settings and menu.
                    with(
                        MainScreenTopBarContent(
                            hardwareLabel = inputDisplayName,
                            uiState = uiState,
                            context = context,
                            showSettingsDialog = settingsDialogState,
                            hardwareDotColor = inputDotColor,
                            showMenu = menuState,
                            onCheckForUpdates = onCheckForUpdates,
                            showDiagnostics = diagnosticsState,
                            showAboutDialog = aboutDialogState,
                            showClearConfirmDialog = clearConfirmDialogState,
                        )
                    ) { Content() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.primary
                )
            )
        },
        bottomBar = {
            // Untere Translation-Bedienleiste
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 2.dp,
                shadowElevation = 6.dp
            ) {
                // The pause and stop buttons are weighted, so the unweighted 12dp spacer is
                // measured first and the rest is split 1 to 0.6. With 332dp left over, the pause
                // button gets 332 / 1.6 = 207.5dp and the stop button gets 124.5dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Pause / Fortsetzen Haupt-Button
                    Button(
                        onClick = {
                            if (uiState.isTranslating) {
                                // The main button is one toggle driven by isTranslating. Its
                                // colours, icon and label all flip with that flag, so the label
                                // always names the action this click will take.
                                onPauseListening()
                            } else {
                                // Called whenever isTranslating is false, whatever the reason. How
                                // the caller's callback handles that case is decided outside this
                                // screen.
                                onResumeListening()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(50), // Pill Style
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (uiState.isTranslating) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = if (uiState.isTranslating) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    ) {
                        // The content description is null because the text label beside the icon
                        // already names the action for accessibility.
                        Icon(
                            imageVector = if (uiState.isTranslating) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (uiState.isTranslating) "Pausieren" else if (uiState.isPaused) "Fortsetzen" else "Start",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    // Stop-Button (beendet die Übersetzung)
                    OutlinedButton(
                        onClick = onStopTranslation,
                        modifier = Modifier.weight(0.6f),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)
                    ) {
                        // The icon and text take the error colour from the button's contentColor,
                        // which matches the 1dp error-coloured border. The same null description
                        // applies because the "Stopp" label follows.
                        Icon(
                            imageVector = Icons.Filled.Stop,
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "Stopp",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        // Hauptinhalt
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // --- Modusauswahl ---
            Spacer(modifier = Modifier.height(6.dp))
            // The centred row holds only the mode selector. It receives enabled =
            // !uiState.isTranslating, which ties its availability to whether translation is
            // running.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Input Mode Toggle (Konversationeller Modus vs. Standard Vertikal)
                ModeSelectorPill(
                    isConversationalMode = uiState.isConversationalMode,
                    onModeSelected = onModeToggle,
                    enabled = !uiState.isTranslating
                )
            }
            // The language selector below gets the cached dropdown items, the current source and
            // target locales, the swap callback, and the same enabled value as the mode selector.
            Spacer(modifier = Modifier.height(6.dp))

            // --- Sprachauswahl ---
            LanguageSelectorPill(
                sourceLanguage = uiState.sourceLanguage,
                targetLanguage = uiState.targetLanguage,
                languages = languageDropdownItems,
                onSourceSelected = onSourceLanguageSelected,
                onTargetSelected = onTargetLanguageSelected,
                onSwap = onSwapLanguages,
                enabled = !uiState.isTranslating
            )

            // Eventuelle Error-Anzeige unter dem Selector
            if (uiState.errorMessage != null) {
                // The spacer and banner exist only while errorMessage is non-null. When it returns
                // to null they leave composition and the content below moves up.
                Spacer(modifier = Modifier.height(6.dp))
                // The red container has no elevation. Its outline is statusRed at 40% alpha, so
                // the border reads lighter than the dot and the text.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = statusRedContainer,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = BorderStroke(1.dp, statusRed.copy(alpha = 0.4F))
                ) {
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 8dp dot is drawn by filling the background with CircleShape, in the
                        // same statusRed as the message text.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(color = statusRed, shape = CircleShape)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // maxLines = 2 cuts longer messages off after two lines. No overflow style
                        // is set, so Text's default applies.
                        Text(
                            text = uiState.errorMessage,
                            color = statusRed,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 2
                        )
                    }
                }
            }

            // Ausklappbare Diagnoseleiste (über das Menü umschaltbar)
            AnimatedVisibility(visible = showDiagnostics) {
                // AnimatedVisibility animates the panel in and out when showDiagnostics flips. The
                // vertical padding sits inside the animated content, so that space collapses with
                // the panel.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "System Information",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // The elvis operator only handles null. An empty inputDeviceName therefore
                        // prints an empty name here, while the top bar treats a blank name as
                        // missing, so the two places can show different things.
                        Text(
                            text = "Geräteerkennung: ${uiState.inputDeviceName ?: "Standard Mikrofon"}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Reflects isStereoAudioActive alone. Any input that is not flagged as
                        // stereo is reported as mono.
                        Text(
                            text = "Erkannte Audio-Signale: ${if (uiState.isStereoAudioActive) "Stereo Mic" else "Mono-Audio"}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The capture configuration in use, as AudioHardwareManager reports it.
                        Text(
                            text = "Aufnahme: ${uiState.audioCaptureDiagnostics.activeSampleRate} Hz, " +
                                "${uiState.audioCaptureDiagnostics.activeChannels} Kanal/Kanäle – " +
                                uiState.audioCaptureDiagnostics.status,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The timings of the last spoken translation (all 0 until one was made).
                        Text(
                            text = "Latenz: STT ${uiState.diagnostics.sttLatencyMs} ms, " +
                                "Übersetzung ${uiState.diagnostics.translationLatencyMs} ms, " +
                                "TTS ${uiState.diagnostics.ttsLatencyMs} ms, gesamt ${uiState.diagnostics.totalLatencyMs} ms",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Readiness comes only from ttsVoiceName being non-null. The voice name
                        // itself is never displayed.
                        Text(
                            text = "TTS Sprachausgabe: ${if (uiState.ttsVoiceName != null) "Bereit" else "Initialisiere System..."}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Tandem-Ansicht im Konversationsmodus, sonst Standard-Vertikalfeed
            if (uiState.isConversationalMode) {
                // Inside the Column, weight(1f) gives the view all the height left after the
                // selectors, the banner and the diagnostics. Showing an error or opening the panel
                // therefore shrinks it.
                TandemConversationView(
                    uiState = uiState,
                    onReplayAudio = onReplayUtterance,
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Gets the same weight, but only conversationHistory and activeInterim instead of
                // the whole state, plus 12dp of bottom content padding.
                ConversationFeed(
                    conversationHistory = uiState.conversationHistory,
                    activeInterim = uiState.activeInterim,
                    onReplayUtterance = onReplayUtterance,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 12.dp)
                )
            }
        }
    }

    // --- Dialoge ---
    if (showClearConfirmDialog) {
        // Rendered after the Scaffold, but AlertDialog opens in its own window, so its position in
        // the tree does not affect layout. Back, outside tap and cancel only clear the flag. Only
        // the confirm button calls onClearHistory and then closes the dialog.
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onClearHistory()
                        showClearConfirmDialog = false
                    }
                ) {
                    Text("Löschen")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Translator-Feed leeren") },
            text = { Text("Alle bisherigen Übersetzungen komplett vom Bildschirm entfernen?") }
        )
    }

    if (showSettingsDialog) {
        // The dialog is a view over uiState. It receives the device lists, current selections,
        // level readings, monitoring state, connectivity, cloud provider, API keys, formality,
        // timeout and voice preference. It reports edits through the callbacks, so changes show
        // only after the caller updates uiState. Dismissing only clears the local flag.
        AudioSettingsDialog(
            inputDevices = uiState.availableInputDevices,
            outputDevices = uiState.availableOutputDevices,
            inputSelection = uiState.inputSelection,
            outputSelection = uiState.outputSelection,
            onSelectInputDevice = onSelectInputDevice,
            onSelectOutputDevice = onSelectOutputDevice,
            onDismiss = { showSettingsDialog = false },
            currentDbfs = uiState.currentDbfs,
            isSignalDetected = uiState.isSignalDetected,
            isMonitoringActive = uiState.isMonitoringActive,
            onStartSignalMonitoring = onStartSignalMonitoring,
            onStopSignalMonitoring = onStopSignalMonitoring,
            onCheckForUpdates = onCheckForUpdates,
            translationMode = uiState.translationMode,
            cloudProvider = uiState.cloudProvider,
            isOnline = uiState.isOnline,
            hasCustomGeminiApiKey = uiState.hasCustomGeminiApiKey,
            geminiApiKeyValue = uiState.geminiApiKey,
            deeplApiKeyValue = uiState.deeplApiKey,
            deeplFormality = uiState.deeplFormality,
            cloudTimeoutMs = uiState.cloudTimeoutMs,
            ttsVoicePreference = uiState.ttsVoicePreference,
            onTranslationModeChanged = onTranslationModeChanged,
            onCloudProviderChanged = onCloudProviderChanged,
            onGeminiApiKeyChanged = onGeminiApiKeyChanged,
            onClearCustomGeminiApiKey = onClearCustomGeminiApiKey,
            onDeeplApiKeyChanged = onDeeplApiKeyChanged,
            onDeeplFormalityChanged = onDeeplFormalityChanged,
            onCloudTimeoutMsChanged = onCloudTimeoutMsChanged,
            onTtsVoicePreferenceChanged = onTtsVoicePreferenceChanged
        )
    }

    if (showAboutDialog) {
        // Receives the update callback alongside its dismiss handler, and closing it simply resets
        // showAboutDialog.
        AboutDialog(
            onDismiss = { showAboutDialog = false },
            onCheckForUpdates = onCheckForUpdates
        )
    }
}
