/*
 * Exposes a translation pipeline to Android UI code by forwarding every user action to one
 * TranslationPipelineOrchestrator and publishing that orchestrator's state. The ViewModel keeps no
 * state of its own. Languages, devices, providers, API keys and voice choices all live in the
 * orchestrator, and results reach the UI only through uiState. Clearing the ViewModel releases the
 * orchestrator, so the orchestrator lives only as long as this ViewModel.
 */
package com.alvodex.ojtranslator.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.orchestrator.TranslationPipelineOrchestrator
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

class TranslationViewModel(
    private val orchestrator: TranslationPipelineOrchestrator
) : ViewModel() {

    /**
     * This is the orchestrator's own StateFlow, not a separate copy, so collectors see each update
     * the orchestrator makes.
     */
    val uiState: StateFlow<TranslationUiState> = orchestrator.uiState

    fun startTranslation(sourceLocale: Locale? = null, targetLocale: Locale? = null) {
        // Both locales must be non-null to be used; for example, startTranslation(sourceLocale =
        // Locale.FRENCH) ignores the French locale and calls the no-argument startPipeline.
        if (sourceLocale != null && targetLocale != null) {
            orchestrator.startPipeline(sourceLocale, targetLocale)
        } else {
            // Without both locales, let the orchestrator use its own defaults
            orchestrator.startPipeline()
        }
    }

    fun stopTranslation() {
        orchestrator.stopPipeline()
    }

    fun pauseListening() {
        orchestrator.pauseListening()
    }

    fun resumeListening() {
        orchestrator.resumeListening()
    }

    /**
     * The orchestrator decides whether this toggle pauses or resumes, based on its current state.
     */
    fun toggleListeningPause() {
        orchestrator.toggleListeningPause()
    }

    fun setSourceLanguage(locale: Locale) {
        orchestrator.setSourceLanguage(locale)
    }

    fun setTargetLanguage(locale: Locale) {
        orchestrator.setTargetLanguage(locale)
    }

    fun swapLanguages() {
        orchestrator.swapLanguages()
    }

    fun selectInputDevice(selection: AudioInputSelection) {
        orchestrator.setInputSelection(selection)
    }

    fun selectOutputDevice(selection: AudioOutputSelection) {
        orchestrator.setOutputSelection(selection)
    }

    fun startSignalMonitoring() {
        orchestrator.startSignalMonitoring()
    }

    fun stopSignalMonitoring() {
        orchestrator.stopSignalMonitoring()
    }

    fun clearHistory() {
        orchestrator.clearHistory()
    }

    fun replayUtterance(utterance: UtteranceItem) {
        orchestrator.replayUtterance(utterance)
    }

    fun setTranslationMode(mode: TranslationMode) {
        orchestrator.setTranslationMode(mode)
    }

    fun setCloudProvider(provider: CloudTranslationProvider) {
        orchestrator.setCloudProvider(provider)
    }

    /**
     * The key goes to the orchestrator unchanged; nothing here checks whether it is blank or
     * valid.
     */
    fun setGeminiApiKey(key: String) {
        orchestrator.setGeminiApiKey(key)
    }

    fun clearCustomGeminiApiKey() {
        orchestrator.clearCustomGeminiApiKey()
    }

    fun setDeeplApiKey(key: String) {
        orchestrator.setDeeplApiKey(key)
    }

    fun setDeeplFormality(formality: DeeplFormality) {
        orchestrator.setDeeplFormality(formality)
    }

    /**
     * The value is forwarded as given, with no range check at this layer.
     */
    fun setCloudTimeoutMs(timeoutMs: Long) {
        orchestrator.setCloudTimeoutMs(timeoutMs)
    }

    fun setTtsVoicePreference(preference: TtsVoicePreference) {
        orchestrator.setTtsVoicePreference(preference)
    }

    fun setConversationalMode(enabled: Boolean) {
        orchestrator.setConversationalMode(enabled)
    }

    fun startConversationalMode(localeA: Locale? = null, localeB: Locale? = null) {
        // This uses the same rule as startTranslation: a single supplied locale is dropped, and
        // the defaults apply to both speakers.
        if (localeA != null && localeB != null) {
            orchestrator.startConversationalPipeline(localeA, localeB)
        } else {
            // Without both locales, let the orchestrator use its own defaults
            orchestrator.startConversationalPipeline()
        }
    }

    fun setSpeakerAVoicePreference(preference: TtsVoicePreference) {
        orchestrator.setSpeakerAVoicePreference(preference)
    }

    fun setSpeakerBVoicePreference(preference: TtsVoicePreference) {
        orchestrator.setSpeakerBVoicePreference(preference)
    }

    /**
     * super.onCleared runs first, then release frees the orchestrator. After this, none of this
     * ViewModel's methods should be called.
     */
    override fun onCleared() {
        super.onCleared()
        orchestrator.release()
    }
}
