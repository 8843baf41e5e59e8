/*
 * The settings dialog opened from the top bar. It shows one snapshot of the settings and reports
 * every change through its callbacks, so a value moves only once the caller hands in the new
 * state. Sections: audio input and output device, the signal test with a level meter, translation
 * mode and cloud provider with the online indicator, the Gemini and DeepL keys, DeepL formality,
 * the cloud timeout, the TTS voice, and an update check. Closing the dialog stops a running signal
 * test.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import com.alvodex.ojtranslator.core.audio.AudioInputMode
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputMode
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.ojtranslator.ui.theme.statusAmber
import com.alvodex.ojtranslator.ui.theme.statusGreen

/**
 * Builds the dropdown items from the fixed modes and the device lists on every recomposition,
 * resolves which item counts as selected, and lays all sections out in one scrolling column. It
 * holds no settings of its own: each dropdown, button and field passes the chosen value straight
 * to its callback. A new value appears only when the caller recomposes the dialog with changed
 * parameters. The two key fields are the exception, because they keep local text seeded once from
 * the initial values. A disposable effect tied to the dialog's lifetime stops a signal test that
 * is still running.
 */
@Composable
fun AudioSettingsDialog(
    inputDevices: List<AudioDeviceDescriptor>,
    outputDevices: List<AudioDeviceDescriptor>,
    inputSelection: AudioInputSelection,
    outputSelection: AudioOutputSelection,
    onSelectInputDevice: (AudioInputSelection) -> Unit,
    onSelectOutputDevice: (AudioOutputSelection) -> Unit,
    onDismiss: () -> Unit,
    currentDbfs: Float,
    isSignalDetected: Boolean,
    isMonitoringActive: Boolean,
    onStartSignalMonitoring: () -> Unit,
    onStopSignalMonitoring: () -> Unit,
    onCheckForUpdates: () -> Unit,
    translationMode: TranslationMode,
    cloudProvider: CloudTranslationProvider,
    isOnline: Boolean,
    hasCustomGeminiApiKey: Boolean,
    geminiApiKeyValue: String,
    deeplApiKeyValue: String,
    deeplFormality: DeeplFormality,
    cloudTimeoutMs: Long,
    ttsVoicePreference: TtsVoicePreference,
    onTranslationModeChanged: (TranslationMode) -> Unit,
    onCloudProviderChanged: (CloudTranslationProvider) -> Unit,
    onGeminiApiKeyChanged: (String) -> Unit,
    onClearCustomGeminiApiKey: () -> Unit,
    onDeeplApiKeyChanged: (String) -> Unit,
    onDeeplFormalityChanged: (DeeplFormality) -> Unit,
    onCloudTimeoutMsChanged: (Long) -> Unit,
    onTtsVoicePreferenceChanged: (TtsVoicePreference) -> Unit,
) {
    // Read at disposal time, so the test is stopped only if it is still running when the dialog
    // closes.
    val monitoringNow by rememberUpdatedState(isMonitoringActive)
    // The latest stop callback is kept as well, because the effect below is keyed on Unit and
    // would otherwise keep calling the lambda it captured first.
    val stopMonitoringNow by rememberUpdatedState(onStopSignalMonitoring)
    // Keyed on Unit, the effect is set up once when the dialog enters composition, and its
    // onDispose runs once when the dialog leaves composition.
    DisposableEffect(Unit) {
        onDispose { if (monitoringNow) stopMonitoringNow() }
    }

    // The key fields keep their own text, so typing is not disturbed by the state round trip;
    // every edit is still reported at once.
    var geminiKey by remember { mutableStateOf(geminiApiKeyValue) }
    // Without a key, remember ignores later changes to geminiApiKeyValue and deeplApiKeyValue from
    // outside. The fields keep their own text until the dialog is composed anew.
    var deeplKey by remember { mutableStateOf(deeplApiKeyValue) }

    // Device choices: the modes first, then one entry per connected device.
    val inputItems = listOf(
        AppDropdownItem(AudioInputSelection(AudioInputMode.AUTO), "Automatisch"),
        AppDropdownItem(AudioInputSelection(AudioInputMode.BUILTIN_MIC), "Eingebautes Mikrofon"),
        AppDropdownItem(AudioInputSelection(AudioInputMode.USB_MIC), "USB-/Kabel-Mikrofon"),
        AppDropdownItem(AudioInputSelection(AudioInputMode.BLUETOOTH_MIC), "Bluetooth-Mikrofon"),
    ) + inputDevices.map {
        // Each connected input becomes a SPECIFIC_DEVICE selection carrying its id and name. The
        // same name is also the menu title.
        AppDropdownItem(AudioInputSelection(AudioInputMode.SPECIFIC_DEVICE, it.id, it.displayName), it.displayName)
    }
    val outputItems = listOf(
        AppDropdownItem(AudioOutputSelection(AudioOutputMode.AUTO), "Automatisch"),
        AppDropdownItem(AudioOutputSelection(AudioOutputMode.PHONE_SPEAKER), "Lautsprecher des Telefons"),
        AppDropdownItem(AudioOutputSelection(AudioOutputMode.BLUETOOTH), "Bluetooth-Ausgabe"),
    ) + outputDevices.map {
        // Outputs are built the same way, after the three fixed modes.
        AppDropdownItem(AudioOutputSelection(AudioOutputMode.SPECIFIC_DEVICE, it.id, it.displayName), it.displayName)
    }
    // A stored selection matches its entry by mode and device id, whatever name it was saved with.
    val selectedInput = inputItems.firstOrNull {
        // If no entry matches, for instance a specific device that is no longer listed, the stored
        // selection itself is used as the selected value.
        it.value.mode == inputSelection.mode && it.value.selectedDeviceId == inputSelection.selectedDeviceId
    }?.value ?: inputSelection
    // The output selection is resolved the same way, falling back to outputSelection.
    val selectedOutput = outputItems.firstOrNull {
        it.value.mode == outputSelection.mode && it.value.selectedDeviceId == outputSelection.selectedDeviceId
    }?.value ?: outputSelection

    // The current timeout is added to the presets and duplicates are dropped, so a stored value
    // outside the presets still appears as an entry. Sorting keeps the list ascending. Example: a
    // stored 5000 gives 2000, 3000, 4000, 5000, 6000, 8000 and 10000, all labelled in seconds. A
    // stored 4500 is labelled "4500 ms", because 4500 % 1000 is not 0.
    val timeoutItems = (listOf(2000L, 3000L, 4000L, 6000L, 8000L, 10000L) + cloudTimeoutMs)
        .distinct()
        .sorted()
        .map { ms -> AppDropdownItem(ms, if (ms % 1000 == 0L) "${ms / 1000} Sekunden" else "$ms ms") }

    // Dismissing from outside and the confirm button both call onDismiss. There is nothing to
    // cancel, because every change has already been reported.
    AlertDialog(
        onDismissRequest = onDismiss,
        // With the platform's width the key fields never settle under Robolectric, the app's host;
        // the side margins come from the padding instead.
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Einstellungen") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SettingsSectionTitle("Audio")
                // onSelectInputDevice receives the whole selection value, including the device id
                // and name for a specific device.
                AppDropdown(
                    label = "Eingabegerät",
                    selectedValue = selectedInput,
                    items = inputItems,
                    onItemSelected = onSelectInputDevice
                )
                // The first input flagged as routed is named below the dropdown, independently of
                // the chosen mode. With none routed, the line is left out.
                inputDevices.firstOrNull { it.isRouted }?.let {
                    Text("Aktive Eingabe: ${it.displayName}", style = MaterialTheme.typography.bodySmall)
                }
                AppDropdown(
                    label = "Ausgabegerät",
                    selectedValue = selectedOutput,
                    items = outputItems,
                    onItemSelected = onSelectOutputDevice
                )
                // The same line for the first routed output device.
                outputDevices.firstOrNull { it.isRouted }?.let {
                    Text("Aktive Ausgabe: ${it.displayName}", style = MaterialTheme.typography.bodySmall)
                }

                SettingsSectionTitle("Signaltest")
                // The meter and the text below it read the same dBFS value. While the test is off,
                // the text ignores both the level and isSignalDetected.
                VuMeter(dbfs = currentDbfs, isListening = isMonitoringActive)
                // toInt truncates toward zero, so −23.7 dBFS is shown as −23.
                Text(
                    text = if (isMonitoringActive) {
                        "Pegel: ${currentDbfs.toInt()} dBFS · " + if (isSignalDetected) "Signal erkannt" else "Kein Signal"
                    } else {
                        "Signaltest aus"
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                // One button toggles the test by choosing start or stop from the
                // isMonitoringActive passed in. Its label changes only after the caller reports
                // the new state.
                OutlinedButton(
                    onClick = { if (isMonitoringActive) onStopSignalMonitoring() else onStartSignalMonitoring() }
                ) {
                    Text(if (isMonitoringActive) "Zuhören stoppen" else "Zuhören starten")
                }

                SettingsSectionTitle("Übersetzung")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An 8 dp dot, green when isOnline and amber otherwise. It only shows the
                    // state and does not limit the choices below.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(if (isOnline) statusGreen else statusAmber, CircleShape)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(if (isOnline) "Online" else "Offline", style = MaterialTheme.typography.bodySmall)
                }
                // The translation mode and the provider below are independent choices. Both lists
                // are fixed, so any other value passed in has no matching entry.
                AppDropdown(
                    label = "Übersetzungsmodus",
                    selectedValue = translationMode,
                    items = listOf(
                        AppDropdownItem(TranslationMode.HYBRID, "Hybrid (Cloud, sonst offline)"),
                        AppDropdownItem(TranslationMode.OFFLINE_ONLY, "Nur offline"),
                    ),
                    onItemSelected = onTranslationModeChanged
                )
                AppDropdown(
                    label = "Cloud-Anbieter",
                    selectedValue = cloudProvider,
                    items = listOf(
                        AppDropdownItem(CloudTranslationProvider.GEMINI, "Gemini"),
                        AppDropdownItem(CloudTranslationProvider.DEEPL, "DeepL"),
                    ),
                    onItemSelected = onCloudProviderChanged
                )
                // Every keystroke is reported, including an empty string when the text is deleted
                // by hand. That is a different call from the clear button.
                OutlinedTextField(
                    value = geminiKey,
                    onValueChange = {
                        geminiKey = it
                        onGeminiApiKeyChanged(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Gemini-API-Schlüssel") },
                    singleLine = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (hasCustomGeminiApiKey) "Eigener Schlüssel gesetzt" else "Kein eigener Schlüssel",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The button also empties the local text, because the field keeps its own copy
                    // and would otherwise still show the old key. It is enabled only while
                    // hasCustomGeminiApiKey is true.
                    TextButton(
                        onClick = {
                            geminiKey = ""
                            onClearCustomGeminiApiKey()
                        },
                        enabled = hasCustomGeminiApiKey
                    ) {
                        Text("Schlüssel löschen")
                    }
                }
                // This key field has no clear button. Emptying it reaches the caller only as an
                // empty string through onDeeplApiKeyChanged.
                OutlinedTextField(
                    value = deeplKey,
                    onValueChange = {
                        deeplKey = it
                        onDeeplApiKeyChanged(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("DeepL-API-Schlüssel") },
                    singleLine = true
                )
                AppDropdown(
                    label = "DeepL-Förmlichkeit",
                    selectedValue = deeplFormality,
                    items = listOf(
                        AppDropdownItem(DeeplFormality.DEFAULT, "Standard"),
                        AppDropdownItem(DeeplFormality.PREFER_LESS, "Eher informell (du)"),
                        AppDropdownItem(DeeplFormality.PREFER_MORE, "Eher formell (Sie)"),
                    ),
                    onItemSelected = onDeeplFormalityChanged
                )
                // The selected value is the raw millisecond count, which always has its own entry
                // because timeoutItems includes cloudTimeoutMs.
                AppDropdown(
                    label = "Cloud-Zeitlimit",
                    selectedValue = cloudTimeoutMs,
                    items = timeoutItems,
                    onItemSelected = onCloudTimeoutMsChanged
                )

                SettingsSectionTitle("Sprachausgabe")
                // One entry per TtsVoicePreference entry, in declaration order, titled with its
                // label.
                AppDropdown(
                    label = "Stimme",
                    selectedValue = ttsVoicePreference,
                    items = TtsVoicePreference.entries.map { AppDropdownItem(it, it.label) },
                    onItemSelected = onTtsVoicePreferenceChanged
                )

                // Starts the check without closing the dialog.
                TextButton(onClick = onCheckForUpdates) {
                    Text("Nach Updates suchen")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Fertig") }
        }
    )
}

/** A section heading in the primary colour. */
@Composable
private fun SettingsSectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
}
