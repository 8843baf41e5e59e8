/*
 * Coordinates a speech translation session by mirroring audio hardware, TTS, network and
 * conversational delegate state into one immutable UI state, and by running a single-speaker
 * pipeline of capture, STT, translation and TTS. Long-lived collectors started at construction
 * copy each source flow into the shared MutableStateFlow until release() cancels them.
 * startPipeline launches one job whose child coroutines carry audio chunks into STT, partial text
 * into the UI, and final text through translation to speech. When conversational mode is on and a
 * delegate exists, start, pause, replay and stop calls are forwarded to the delegate. That
 * delegate's state also feeds the same UI state.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.stt.SttEngine
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationEngine
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsEngine
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Master pipeline coordinator connecting audio input, STT, Translation, TTS, and final UI State.
 *
 * This class orchestrates the entire lifecycle of real-time translation and exposes
 * the aggregated state via [StateFlow].
 *
 * @param audioHardwareManager Manages audio capture and hardware device changes.
 * @param sttEngine Speech-to-Text engine for transcribing audio chunks.
 * @param translationEngine Machine translation provider.
 * @param ttsEngine Text-to-Speech synthesis provider.
 * @param scope Parent coroutine scope.
 * @param translationPreferences Optional persistent storage for translation settings.
 * @param networkMonitor Optional network state provider.
 * @param conversationalOrchestrator Optional delegate for conversational mode.
 */
class TranslationPipelineOrchestrator(
    private val audioHardwareManager: AudioHardwareManager,
    internal val sttEngine: SttEngine,
    internal val translationEngine: TranslationEngine,
    internal val ttsEngine: TtsEngine,
    private val scope: CoroutineScope,
    private val translationPreferences: TranslationPreferences? = null,
    private val networkMonitor: NetworkConnectivityMonitor? = null,
    private val conversationalOrchestrator: ConversationalPipelineOrchestrator? = null
) {

    /**
     * Has no parent, so adding it to the constructor scope's context replaces that context's Job.
     * Coroutines in orchestratorScope are therefore cancelled only through orchestratorJob in
     * release(), not by cancelling the parent scope's job. Because it is a supervisor, one failing
     * collector does not cancel the other collectors.
     */
    private val orchestratorJob = SupervisorJob()
    private val orchestratorScope = CoroutineScope(scope.coroutineContext + orchestratorJob)

    /**
     * Every writer uses update, which applies a copy atomically, so the many concurrent collectors
     * never lose one another's changes to unrelated fields.
     */
    internal val _uiState = MutableStateFlow(TranslationUiState())
    /**
     * The state-aggregated Master UI State flow.
     */
    val uiState: StateFlow<TranslationUiState> = _uiState.asStateFlow()

    /**
     * Holds the single-speaker pipeline coroutine, kept after stopPipeline cancels it.
     * startPipeline refuses to start while it is active.
     */
    internal var pipelineJob: Job? = null

    // Time of the last interim result, where the final collector's latency measurements start
    internal var lastEndpointTimestamp: Long = 0L

    companion object {
        private const val TAG = "PipelineOrchestrator"
        const val MAX_CONVERSATION_HISTORY = 500
    }

    /** The list with only the device of [routedId] marked as routed (none for null). */
    private fun List<AudioDeviceDescriptor>.routedTo(routedId: Int?) = map { it.copy(isRouted = it.id == routedId) }

    /**
     * Each collector below runs for the object's whole lifetime and writes only its own fields.
     * Where two collectors touch the same field, the latest emission wins.
     */
    init {
        // Initialize settings and start state flow collectors
        orchestratorScope.launch {
            // Marks which listed input device is routed. A null device leaves every entry
            // unrouted. The availableInputDevices collector marks a new list the same way.
            audioHardwareManager.inputDeviceState.collect { device ->
                _uiState.update { state ->
                    state.copy(
                        availableInputDevices = state.availableInputDevices.routedTo(device.deviceInfo?.id),
                        inputDeviceName = device.displayName,
                        isInputDevicePreferred = device.isPreferred
                    )
                }
            }
        }

        orchestratorScope.launch {
            // Same routing rule as for inputs, applied to the output device list.
            audioHardwareManager.outputDeviceState.collect { device ->
                _uiState.update { state ->
                    state.copy(
                        availableOutputDevices = state.availableOutputDevices.routedTo(device.deviceInfo?.id),
                        outputDeviceName = device.displayName,
                        isOutputDeviceA2dp = device.isA2dpOrPreferred
                    )
                }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.availableInputDevices.collect { devices ->
                val routedId = audioHardwareManager.inputDeviceState.value.deviceInfo?.id
                _uiState.update { it.copy(availableInputDevices = devices.routedTo(routedId)) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.availableOutputDevices.collect { devices ->
                val routedId = audioHardwareManager.outputDeviceState.value.deviceInfo?.id
                _uiState.update { it.copy(availableOutputDevices = devices.routedTo(routedId)) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.inputSelection.collect { selection ->
                _uiState.update { it.copy(inputSelection = selection) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.outputSelection.collect { selection ->
                _uiState.update { it.copy(outputSelection = selection) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.audioLevelDbfs.collect { db ->
                _uiState.update {
                    it.copy(
                        currentDbfs = db
                    )
                }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.captureDiagnostics.collect { diagnostics ->
                _uiState.update { it.copy(audioCaptureDiagnostics = diagnostics) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.isSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSignalDetected = detected) }
            }
        }

        orchestratorScope.launch {
            ttsEngine.isSpeaking.collect { speaking ->
                _uiState.update { it.copy(isTtsSpeaking = speaking) }
            }
        }

        orchestratorScope.launch {
            ttsEngine.currentVoiceName.collect { name ->
                _uiState.update { it.copy(ttsVoiceName = name) }
            }
        }

        // Preferences are read once, synchronously, during construction. The voice preference is
        // pushed to the TTS engine before the state reflects it. The timeout is loaded for the
        // stored provider, because timeouts are kept per provider.
        translationPreferences?.let { prefs ->
            val voicePref = prefs.loadTtsVoicePreference()
            val currentProvider = prefs.loadCloudProvider()
            ttsEngine.setVoicePreference(voicePref)
            _uiState.update {
                it.copy(
                    translationMode = prefs.loadTranslationMode(),
                    cloudProvider = currentProvider,
                    hasCustomGeminiApiKey = prefs.hasCustomGeminiApiKey(),
                    geminiApiKey = prefs.loadCustomGeminiApiKey().orEmpty(),
                    deeplApiKey = prefs.loadDeeplApiKey().orEmpty(),
                    deeplFormality = prefs.loadFormality(),
                    cloudTimeoutMs = prefs.loadCloudTimeoutMs(currentProvider),
                    ttsVoicePreference = voicePref
                )
            }
        }

        networkMonitor?.let { monitor ->
            orchestratorScope.launch {
                // Each connectivity change rewrites the online flag.
                monitor.observeNetworkStatus().collect { hasInternet ->
                    _uiState.update {
                        it.copy(
                            isOnline = hasInternet
                        )
                    }
                }
            }
        }

        // Stereo dual-source tracking
        orchestratorScope.launch {
            // The left stereo channel feeds the speaker A fields and the right channel feeds the
            // speaker B fields.
            audioHardwareManager.speakerLeftDbfs.collect { db ->
                _uiState.update { it.copy(speakerLeftDbfs = db) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.speakerRightDbfs.collect { db ->
                _uiState.update { it.copy(speakerRightDbfs = db) }
            }
        }

        orchestratorScope.launch {
            // Left-channel detection also overwrites isSignalDetected, which the isSignalDetected
            // collector writes too. Whichever emits last decides the value.
            audioHardwareManager.isSpeakerLeftSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSpeakerLeftDetected = detected, isSignalDetected = detected) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.isSpeakerRightSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSpeakerRightDetected = detected) }
            }
        }

        orchestratorScope.launch {
            audioHardwareManager.isStereoInputActive.collect { active ->
                _uiState.update { it.copy(isStereoAudioActive = active) }
            }
        }

        // Conversational mode state flows delegated to ConversationalPipelineOrchestrator
        // Listen to delegate state changes (e.g., speaker levels, history, etc.) and transfer to uiState
        conversationalOrchestrator?.let { conv ->
            orchestratorScope.launch {
                // Runs only while conversation mode is on, and again when it is switched on, so the
                // listening mode's results are left alone. Each delegate emission overwrites the
                // history, session, interim, speaker and level fields.
                combine(conv.uiState, _uiState.map { it.isConversationalMode }.distinctUntilChanged()) { convState, on ->
                    convState to on
                }.collect { (convState, on) ->
                    if (on) _uiState.update { state ->
                        state.copy(
                            errorMessage = convState.errorMessage,
                            diagnostics = convState.diagnostics,
                            conversationHistory = convState.conversationHistory,
                            isTranslating = convState.isTranslating,
                            isPaused = convState.isPaused,
                            activeInterimSpeakerA = convState.activeInterimSpeakerA,
                            activeInterimSpeakerB = convState.activeInterimSpeakerB,
                            isSpeakerLeftDetected = convState.isSpeakerLeftDetected,
                            isSpeakerRightDetected = convState.isSpeakerRightDetected,
                            speakerLeftDbfs = convState.speakerLeftDbfs,
                            speakerRightDbfs = convState.speakerRightDbfs,
                            activeSpeaker = convState.activeSpeaker
                        )
                    }
                }
            }
        }
    }

    /**
     * Persists first, then applies the voice to the engine, then updates the state, so all three
     * agree after the call. Both conversation speakers take the new voice too.
     */
    fun setTtsVoicePreference(preference: TtsVoicePreference) {
        translationPreferences?.saveTtsVoicePreference(preference)
        ttsEngine.setVoicePreference(preference)
        _uiState.update { it.copy(ttsVoicePreference = preference) }
        setSpeakerAVoicePreference(preference)
        setSpeakerBVoicePreference(preference)
    }

    fun setTranslationMode(mode: TranslationMode) {
        translationPreferences?.saveTranslationMode(mode)
        _uiState.update { it.copy(translationMode = mode) }
    }

    fun setCloudProvider(provider: CloudTranslationProvider) {
        translationPreferences?.saveCloudProvider(provider)
        // Loads the timeout stored for the newly chosen provider. It falls back to 4000 ms only
        // when no preference store was supplied.
        val providerTimeout = translationPreferences?.loadCloudTimeoutMs(provider) ?: TranslationPreferences.DEFAULT_TIMEOUT_MS
        _uiState.update {
            it.copy(
                cloudProvider = provider,
                cloudTimeoutMs = providerTimeout
            )
        }
    }

    /**
     * The flag is tested on the untrimmed key while the state stores the trimmed one. For example,
     * "  abc " gives true and "abc", and "   " gives false and "". The store receives the key
     * unchanged.
     */
    fun setGeminiApiKey(key: String) {
        translationPreferences?.saveGeminiApiKey(key)
        _uiState.update {
            it.copy(
                hasCustomGeminiApiKey = key.isNotBlank(),
                geminiApiKey = key.trim()
            )
        }
    }

    fun clearCustomGeminiApiKey() {
        translationPreferences?.clearCustomGeminiApiKey()
        _uiState.update { it.copy(hasCustomGeminiApiKey = false, geminiApiKey = "") }
    }

    /**
     * Stored exactly as given, with no trimming or blank check, unlike the Gemini key.
     */
    fun setDeeplApiKey(key: String) {
        translationPreferences?.saveDeeplApiKey(key)
        _uiState.update { it.copy(deeplApiKey = key) }
    }

    fun setDeeplFormality(formality: DeeplFormality) {
        translationPreferences?.saveFormality(formality)
        _uiState.update { it.copy(deeplFormality = formality) }
    }

    fun setCloudTimeoutMs(timeoutMs: Long) {
        // The timeout is saved under the provider currently in state, so switching providers later
        // reloads that provider's own value.
        val provider = _uiState.value.cloudProvider
        translationPreferences?.saveCloudTimeoutMs(timeoutMs, provider)
        _uiState.update { it.copy(cloudTimeoutMs = timeoutMs) }
    }

    /**
     * Selects the input hardware capture source.
     */
    fun setInputSelection(selection: AudioInputSelection) {
        audioHardwareManager.setInputSelection(selection)
    }

    /**
     * Selects the output hardware playback destination.
     */
    fun setOutputSelection(selection: AudioOutputSelection) {
        audioHardwareManager.setOutputSelection(selection)
    }

    /**
     * Sets the input source language locale for speech recognition.
     */
    fun setSourceLanguage(locale: Locale) {
        // The state changes at once, while the STT language is set in a separate coroutine. Only
        // the language code is passed, so Locale("de", "CH") becomes "de".
        _uiState.update { it.copy(sourceLanguage = locale) }
        orchestratorScope.launch {
            sttEngine.setLanguage(locale.language)
        }
    }

    /**
     * Sets the target output language locale for translation and speech synthesis.
     */
    fun setTargetLanguage(locale: Locale) {
        _uiState.update { it.copy(targetLanguage = locale) }
        // TTS receives the full locale, unlike STT, which receives only the language code.
        ttsEngine.setLanguage(locale)
    }

    fun setConversationalMode(enabled: Boolean) {
        // A running single-speaker pipeline is stopped before switching. Its isTranslating flag is
        // cleared below at once, not only later by that pipeline's finally block.
        if (_uiState.value.isTranslating) {
            stopPipeline()
        }
        // The delegate's own reset is no longer mirrored once its mode is off, so the session
        // flags are cleared here.
        _uiState.update { it.copy(isConversationalMode = enabled, isTranslating = false, isPaused = false) }
    }

    fun setSpeakerAVoicePreference(preference: TtsVoicePreference) {
        conversationalOrchestrator?.setSpeakerAVoicePreference(preference)
        _uiState.update { it.copy(speakerAVoicePreference = preference) }
    }

    fun setSpeakerBVoicePreference(preference: TtsVoicePreference) {
        conversationalOrchestrator?.setSpeakerBVoicePreference(preference)
        _uiState.update { it.copy(speakerBVoicePreference = preference) }
    }

    /**
     * Default arguments are read from the state at call time. The mode flag is set even when no
     * delegate exists.
     */
    fun startConversationalPipeline(localeA: Locale = _uiState.value.sourceLanguage, localeB: Locale = _uiState.value.targetLanguage) {
        _uiState.update { it.copy(isConversationalMode = true) }
        conversationalOrchestrator?.startConversationalPipeline(localeA, localeB)
    }

    /**
     * Both values are read before either setter runs, so the second setter does not see the first
     * one's result. For example, en→de becomes source de and target en, and the translator is
     * prepared for (de, en).
     */
    fun swapLanguages() {
        val src = _uiState.value.targetLanguage
        val tgt = _uiState.value.sourceLanguage
        setSourceLanguage(src)
        setTargetLanguage(tgt)
        conversationalOrchestrator?.swapLanguages()
        orchestratorScope.launch {
            translationEngine.prepareTranslator(src.language, tgt.language)
        }
    }

    /**
     * In single-speaker mode only the isPaused flag changes, and the pipeline feeds no audio to STT
     * while it is set. The delegate is called only in conversational mode.
     */
    fun pauseListening() {
        if (_uiState.value.isConversationalMode) {
            conversationalOrchestrator?.pause()
        }
        _uiState.update { it.copy(isPaused = true) }
    }

    fun resumeListening() {
        if (_uiState.value.isConversationalMode) {
            conversationalOrchestrator?.resume()
        }
        _uiState.update { it.copy(isPaused = false) }
    }

    fun toggleListeningPause() {
        if (_uiState.value.isConversationalMode) {
            conversationalOrchestrator?.togglePause()
        }
        // Flips the flag inside update, so it toggles the latest value rather than one read
        // earlier.
        _uiState.update { it.copy(isPaused = !it.isPaused) }
    }

    /**
     * Clears the displayed text, history and interim entries in both this state and the delegate.
     * It does not stop a running pipeline.
     */
    fun clearHistory() {
        conversationalOrchestrator?.clearHistory()
        _uiState.update {
            it.copy(
                partialTranscription = "",
                finalizedTranscription = "",
                finalizedTranslation = "",
                partialTranslation = "",
                conversationHistory = emptyList(),
                activeInterim = null,
                activeInterimSpeakerA = null,
                activeInterimSpeakerB = null
            )
        }
    }

    /**
     * Without conversational mode or a delegate, the utterance is spoken locally. The TTS language
     * switches to the utterance's target locale and stays there afterwards. Blank translations are
     * skipped.
     */
    fun replayUtterance(utterance: UtteranceItem) {
        if (_uiState.value.isConversationalMode && conversationalOrchestrator != null) {
            conversationalOrchestrator.replayUtterance(utterance)
        } else {
            if (utterance.translatedText.isNotBlank()) {
                ttsEngine.setLanguage(utterance.targetLocale)
                ttsEngine.speak(utterance.translatedText)
            }
        }
    }

    /**
     * Starts monitoring audio signals to update microphone levels and signal states
     * when the translation pipeline is not running.
     */
    fun startSignalMonitoring() {
        // Monitoring is refused while the pipeline runs. It runs in orchestratorScope, so
        // release() ends it as well.
        if (_uiState.value.isTranslating) return
        _uiState.update { it.copy(isMonitoringActive = true) }
        audioHardwareManager.startMonitoring(orchestratorScope)
    }

    /**
     * Stops hardware signal monitoring.
     */
    fun stopSignalMonitoring() {
        // Only clears monitoring when no pipeline is running, mirroring the guard in
        // startSignalMonitoring.
        if (!_uiState.value.isTranslating) {
            _uiState.update { it.copy(isMonitoringActive = false) }
            audioHardwareManager.stopMonitoring()
        }
    }

    /**
     * Orchestrates the entire translation pipeline lifecycle.
     *
     * Launches three concurrent coroutine streams:
     * 1. Audio Sampling: Captures buffers from microphone and streams them to STT.
     * 2. STT Partial: InterimTranscriptJob forwards intermediate hypothesis updates to the live UI.
     * 3. STT Final: FinalTranscriptJob translates finished segments, adds them to the history and
     *    dispatches them to TTS playback.
     *
     * Ensures all hardware streams and model engines are closed when stopped.
     */
    fun startPipeline(sourceLocale: Locale = _uiState.value.sourceLanguage, targetLocale: Locale = _uiState.value.targetLanguage) {
        // Delegation happens before the active-job check, so in conversational mode every call
        // goes straight to the delegate.
        if (_uiState.value.isConversationalMode && conversationalOrchestrator != null) {
            conversationalOrchestrator.startConversationalPipeline(sourceLocale, targetLocale)
            return
        }
        // Prevents a second pipeline from running over the same capture and engines.
        if (pipelineJob?.isActive == true) {
            Log.w(TAG, "Pipeline already active.")
            return
        }
        // A stopped pipeline may still be cleaning up; the new one waits for it below.
        val previousJob = pipelineJob

        // Both setters update the state and engines first, so the defaults and the started
        // pipeline agree on the locale pair.
        setSourceLanguage(sourceLocale)
        setTargetLanguage(targetLocale)

        // Resets per-session display fields. finalizedTranscription is kept until the next
        // final result replaces it.
        _uiState.update {
            it.copy(
                isTranslating = true,
                isPaused = false,
                isMonitoringActive = false,
                partialTranscription = "",
                finalizedTranslation = "",
                errorMessage = null
            )
        }

        // Child coroutines launched inside inherit this job, so cancelling pipelineJob tears them
        // all down. A failing child also cancels this coroutine, and the finally cleanup still
        // runs.
        pipelineJob = orchestratorScope.launch {
            try {
                previousJob?.join()
                // 1. Preload translation model for selected pair
                val prepResult = translationEngine.prepareTranslator(sourceLocale.language, targetLocale.language)
                // A failed model load is only reported. The pipeline keeps going to STT and
                // capture.
                prepResult.onFailure { error ->
                    Log.e(TAG, "Translation model preparation failed: ${error.message}", error)
                    _uiState.update { it.copy(errorMessage = "Übersetzungsmodell konnte nicht geladen werden: ${error.message}") }
                }

                // 2. Wrap STT initialization in try-catch to isolate STT failures from the translation pipeline
                try {
                    // STT failures are caught here, so capture still starts and the error shows in
                    // the state instead of ending the pipeline.
                    sttEngine.initialize()
                } catch (e: Exception) {
                    Log.e(TAG, "STT Engine initialization failed: ${e.message}", e)
                    _uiState.update { it.copy(errorMessage = "Spracherkennung konnte nicht initialisiert werden: ${e.message}") }
                }

                // 3. Start audio capture
                audioHardwareManager.startCapture(this)

                // 4. Stream Audio Chunks into STT Engine
                launch {
                    // Forwards every captured chunk to STT in order, except while paused, when
                    // chunks are dropped. Collection lasts until the pipeline job is cancelled.
                    audioHardwareManager.audioFlow.collect { chunk ->
                        if (!_uiState.value.isPaused) sttEngine.feedAudio(chunk)
                    }
                }

                // 5. Collect and forward live partial STT updates to the UI
                launch { InterimTranscriptJob(this@TranslationPipelineOrchestrator)() }

                // 6. Collect final STT results, translate them and trigger TTS playback
                launch { FinalTranscriptJob(this@TranslationPipelineOrchestrator)() }

                // Keep pipeline coroutine scope alive until job cancellation is triggered
                awaitCancellation()
            } catch (e: CancellationException) {
                // This is the normal exit path when stopPipeline or release cancels the job.
                Log.i(TAG, "Pipeline coroutine cancelled.")
            } catch (e: Exception) {
                Log.e(TAG, "Pipeline execution error", e)
                // Any other exception ends the pipeline, and its message is shown before the
                // finally cleanup runs.
                _uiState.update { it.copy(isTranslating = false, errorMessage = "Pipeline-Fehler: ${e.message}") }
            } finally {
                // Cleanup capture session when the pipeline stops
                audioHardwareManager.stopCapture()
                // Release is launched on the constructor scope because this coroutine is already
                // cancelled, and a suspending call here would throw at once. Cancellation and
                // errors during release are logged only.
                scope.launch {
                    try {
                        sttEngine.release()
                    } catch (e: CancellationException) {
                        Log.e(TAG, "Cleanup scope canceled", e)
                    } catch (e: Exception) {
                        Log.e(TAG, "STT Engine release failed: ${e.message}", e)
                    }
                }
                ttsEngine.stop()

                // Clears the running flags and drops the meter to its floor of -120 dBFS, unless a
                // newer session has already been started.
                if (pipelineJob == coroutineContext[Job]) _uiState.update {
                    it.copy(
                        isTranslating = false,
                        isPaused = false,
                        currentDbfs = -120f
                    )
                }
            }
        }
    }

    /**
     * Aborts the active pipeline.
     */
    fun stopPipeline() {
        // The delegate is always stopped, whatever mode is active.
        conversationalOrchestrator?.stop()
        // Speech stops immediately, rather than waiting for the cancelled job's finally block.
        ttsEngine.stop()
        // Cancellation is asynchronous. The pipeline's finally cleanup and the reset of
        // isTranslating happen after this returns. The job is kept after cancelling: a cancelled
        // job no longer counts as active, so a new start is not blocked, and that start waits for
        // this job's cleanup before it begins.
        pipelineJob?.cancel()
    }

    /**
     * Completely cancels running coroutines and releases hardware resources.
     */
    fun release() {
        // Runs in order: stop the pipelines, release the delegate, then cancel every collector.
        // After this, anything launched in orchestratorScope, such as STT language changes, no
        // longer runs.
        stopPipeline()
        conversationalOrchestrator?.release()
        orchestratorJob.cancel()
    }
}
