/*
 * Root composable that reads the translation state from the activity's view model and the update
 * state from its update manager, then renders the main screen with an update dialog above it.
 * Every user action on the screen is forwarded to the view model. Starting and stopping a session
 * also starts or stops the foreground service. Longer work, the translation coroutine and the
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
            // runs only while a session has been started. The remaining callbacks pass their
            // argument to the view model unchanged.
            MainScreen(
                ui = ui,
                onStart = {
                    activity.viewModel.startTranslation()
                    TranslationForegroundService.start(activity.applicationContext)
                },
                onStop = {
                    activity.viewModel.stopTranslation()
                    TranslationForegroundService.stop(activity.applicationContext)
                },
                onSourceLanguageChange = { activity.viewModel.setSourceLanguage(it) },
                onTargetLanguageChange = { activity.viewModel.setTargetLanguage(it) },
                onSwapLanguages = { activity.viewModel.swapLanguages() },
                onPauseListening = { activity.viewModel.pauseListening() },
                onResumeListening = { activity.viewModel.resumeListening() },
                onClearHistory = { activity.viewModel.clearHistory() },
                onReplayUtterance = { activity.viewModel.replayUtterance(it) },
                onSelectInputDevice = { activity.viewModel.selectInputDevice(it) },
                onSelectOutputDevice = { activity.viewModel.selectOutputDevice(it) },
                onStartSignalMonitoring = { activity.viewModel.startSignalMonitoring() },
                onStopSignalMonitoring = { activity.viewModel.stopSignalMonitoring() },
                onLaunchCoroutine = { activity.lifecycleScope.launch(block = TranslationCoroutine(activity)) },
                onTranslationModeChange = { activity.viewModel.setTranslationMode(it) },
                onCloudProviderChange = { activity.viewModel.setCloudProvider(it) },
                onGeminiApiKeyChange = { activity.viewModel.setGeminiApiKey(it) },
                onClearGeminiApiKey = { activity.viewModel.clearCustomGeminiApiKey() },
                onDeeplApiKeyChange = { activity.viewModel.setDeeplApiKey(it) },
                onDeeplFormalityChange = { activity.viewModel.setDeeplFormality(it) },
                onCloudTimeoutChange = { activity.viewModel.setCloudTimeoutMs(it) },
                onTtsVoiceChange = { activity.viewModel.setTtsVoicePreference(it) },
                onConversationalModeChange = { activity.viewModel.setConversationalMode(it) },
                onSpeakerAVoiceChange = { activity.viewModel.setSpeakerAVoicePreference(it) },
                onSpeakerBVoiceChange = { activity.viewModel.setSpeakerBVoicePreference(it) },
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
