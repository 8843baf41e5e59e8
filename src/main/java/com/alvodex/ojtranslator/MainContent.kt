/*
 * Root composable that reads the translation state from the activity's view model and the update
 * state from its update manager, then renders the main screen with an update dialog above it.
 * Every user action on the screen is forwarded to the view model. Starting and stopping a session
 * also starts or stops the foreground service. Longer work, the manual update check and the
 * update download, is launched in the activity's lifecycle scope, so it is cancelled when that
 * lifecycle is destroyed.
 */
package com.alvodex.ojtranslator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import com.alvodex.ojtranslator.ui.components.MainScreen
import com.alvodex.ojtranslator.ui.components.UpdateDialog
import kotlinx.coroutines.launch

/** Root content bridging the ViewModel and the main screen. */
class MainContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    /**
     * Because the class implements the composable function type, an instance can be passed
     * wherever composable content is expected, and this body runs again on each recomposition.
     */
    @Composable
    override fun invoke() {
        // A Box stacks its children in the order they are emitted, which is what lets the dialog,
        // emitted after MainScreen, overlay it instead of being laid out beside it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // collectAsState subscribes to the flow and recomposes this content whenever a new
            // value arrives, and the delegate reads the latest value.
            val ui by activity.viewModel.uiState.collectAsState()
            // Update state is collected separately from translation state, so the dialog can
            // change without touching the translation session.
            val update by activity.updateManager.uiState.collectAsState()
            // Start and stop update the view model first and the service second, so the service
            // runs only while a session has been started. The screen's main button toggles on
            // isTranslating, so a paused session is handed in as not translating: that button
            // then resumes it, and starts a new session when none runs. The remaining callbacks,
            // apart from onCheckForUpdates, pass their argument to the view model unchanged.
            MainScreen(
                uiState = ui.copy(isTranslating = ui.isTranslating && !ui.isPaused),
                onStartTranslation = {
                    activity.viewModel.startTranslation()
                    TranslationForegroundService.start(activity.applicationContext)
                },
                onStopTranslation = {
                    activity.viewModel.stopTranslation()
                    TranslationForegroundService.stop(activity.applicationContext)
                },
                onSourceLanguageSelected = { activity.viewModel.setSourceLanguage(it) },
                onTargetLanguageSelected = { activity.viewModel.setTargetLanguage(it) },
                onSwapLanguages = { activity.viewModel.swapLanguages() },
                onPauseListening = { activity.viewModel.pauseListening() },
                onResumeListening = {
                    if (ui.isPaused) activity.viewModel.resumeListening() else {
                        activity.viewModel.startTranslation()
                        TranslationForegroundService.start(activity.applicationContext)
                    }
                },
                onClearHistory = { activity.viewModel.clearHistory() },
                onReplayUtterance = { activity.viewModel.replayUtterance(it) },
                onSelectInputDevice = { activity.viewModel.selectInputDevice(it) },
                onSelectOutputDevice = { activity.viewModel.selectOutputDevice(it) },
                onStartSignalMonitoring = { activity.viewModel.startSignalMonitoring() },
                onStopSignalMonitoring = { activity.viewModel.stopSignalMonitoring() },
                onCheckForUpdates = { activity.lifecycleScope.launch(block = ManualUpdateCheckCoroutine(activity)) },
                onTranslationModeChanged = { activity.viewModel.setTranslationMode(it) },
                onCloudProviderChanged = { activity.viewModel.setCloudProvider(it) },
                onGeminiApiKeyChanged = { activity.viewModel.setGeminiApiKey(it) },
                onClearCustomGeminiApiKey = { activity.viewModel.clearCustomGeminiApiKey() },
                onDeeplApiKeyChanged = { activity.viewModel.setDeeplApiKey(it) },
                onDeeplFormalityChanged = { activity.viewModel.setDeeplFormality(it) },
                onCloudTimeoutMsChanged = { activity.viewModel.setCloudTimeoutMs(it) },
                onTtsVoicePreferenceChanged = { activity.viewModel.setTtsVoicePreference(it) },
                onModeToggle = { activity.viewModel.setConversationalMode(it) },
                onSpeakerAVoicePreferenceChanged = { activity.viewModel.setSpeakerAVoicePreference(it) },
                onSpeakerBVoicePreferenceChanged = { activity.viewModel.setSpeakerBVoicePreference(it) },
            )
            // Update dialog, drawn on top of the main screen.
            UpdateDialog(
                state = update,
                onUpdate = { info -> activity.lifecycleScope.launch(block = UpdateCoroutine(activity, info)) },
                onDismiss = { activity.updateManager.dismiss() },
            )
        }
    }
}
