/*
 * Runs a two-speaker voice translation session and exposes everything it knows as one
 * TranslationUiState flow. At construction it starts collectors that copy hardware levels, TTS
 * activity, network status and stored preferences into that state. startConversationalPipeline
 * prepares translation and recognition, starts capture, and launches child coroutines under one
 * pipeline job: one channel feed per speaker that mutes recognition while the app speaks, a reset
 * of the recognizers when speech output ends, the interim entries, and the final transcripts,
 * which are translated, appended to the capped history and spoken in the listener's language.
 * stop cancels only the pipeline job; release also ends the collectors and frees the engines.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import com.alvodex.ojtranslator.core.audio.AudioCaptureDiagnostics
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.stt.DualLanguageSttManager
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.translation.ConversationalTranslationRouter
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsEngine
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Orchestrates the conversational voice translation pipeline:
 * audio capture -> dual-language STT -> translation router -> TTS.
 */
class ConversationalPipelineOrchestrator(
    internal val audioHardwareManager: AudioHardwareManager,
    internal val dualSttManager: DualLanguageSttManager,
    internal val translationRouter: ConversationalTranslationRouter,
    internal val ttsEngine: TtsEngine,
    private val scope: CoroutineScope,
    private val networkMonitor: NetworkConnectivityMonitor? = null,
    private val translationPreferences: TranslationPreferences? = null
) {
    /**
     * Holds the log tag and the history cap.
     */
    companion object {
        private const val TAG = "ConversationalOrchestrator"

        /** Maximale Groesse der Konversationshistorie (Ringpuffer). */
        const val MAX_CONVERSATION_HISTORY = 500
    }

    /**
     * Speaker A's language is kept in sourceLanguage and speaker B's in targetLanguage. Before
     * setLanguages is called, the defaults are German for A and English for B.
     */
    internal val _uiState = MutableStateFlow(
        TranslationUiState(
            sourceLanguage = Locale.GERMAN,
            targetLanguage = Locale.ENGLISH,
            isConversationalMode = true
        )
    )
    /**
     * Read-only view of the state. All writers go through update, so concurrent collectors each
     * change only their own fields and do not overwrite the rest of the state.
     */
    val uiState: StateFlow<TranslationUiState> = _uiState.asStateFlow()

    /**
     * Uses a SupervisorJob so that a failing collector or pipeline coroutine does not cancel its
     * sibling coroutines.
     */
    private val orchestratorJob = SupervisorJob()
    /**
     * The new job replaces the job of scope in the combined context. This scope keeps the
     * dispatcher of scope, but it is cancelled only through orchestratorJob, not by cancelling
     * scope.
     */
    private val orchestratorScope = CoroutineScope(scope.coroutineContext + orchestratorJob)

    /**
     * When this job is non-null and active, the pipeline is running. startConversationalPipeline
     * checks it to refuse a second start.
     */
    internal var pipelineJob: Job? = null

    /**
     * These collectors run from construction until release cancels orchestratorJob, whether or not
     * a pipeline is running.
     */
    init {
        // --- Coroutines mapping hardware and TTS states to the UI ---
        orchestratorScope.launch {
            // The device states always hold a device, so their names and flags are shown as is.
            audioHardwareManager.inputDeviceState.collect { state ->
                _uiState.update { it.copy(inputDeviceName = state.displayName, isInputDevicePreferred = state.isPreferred) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.outputDeviceState.collect { state ->
                _uiState.update { it.copy(outputDeviceName = state.displayName, isOutputDeviceA2dp = state.isA2dpOrPreferred) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.speakerLeftDbfs.collect { dbfs ->
                _uiState.update { it.copy(speakerLeftDbfs = dbfs) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.speakerRightDbfs.collect { dbfs ->
                _uiState.update { it.copy(speakerRightDbfs = dbfs) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerLeftSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSpeakerLeftDetected = detected) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerRightSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSpeakerRightDetected = detected) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isStereoInputActive.collect { isStereo ->
                _uiState.update { it.copy(isStereoAudioActive = isStereo) }
            }
        }
        // Sammle Aufnahme-Diagnose (aktive Kanaele + Pegel pro Quelle)
        orchestratorScope.launch {
            // Writes the same speaker level and detection fields as the single-value collectors
            // above. Whichever flow emitted last decides the value shown.
            audioHardwareManager.captureDiagnostics.collect { captureDiagnostics ->
                val left = captureDiagnostics.leftSource
                val right = captureDiagnostics.rightSource

                _uiState.update { state ->
                    state.copy(
                        // Sprecher-Mapping: links = Sprecher A, rechts = Sprecher B
                        speakerLeftDbfs = left.peakDbfs,
                        speakerRightDbfs = right.peakDbfs,
                        isSpeakerLeftDetected = left.signalDetected,
                        isSpeakerRightDetected = right.signalDetected,
                        // A source reports REASON_NOT_ACTIVE as its label when it is not capturing. Stereo
                        // counts as active only when neither side carries it.
                        isStereoAudioActive = left.label != AudioCaptureDiagnostics.REASON_NOT_ACTIVE && right.label != AudioCaptureDiagnostics.REASON_NOT_ACTIVE
                    )
                }
            }
        }
        orchestratorScope.launch {
            ttsEngine.isSpeaking.collect { speaking ->
                _uiState.update { currentState -> currentState.copy(isTtsSpeaking = speaking) }
            }
        }

        // Beobachte Netzwerk-Verbindung
        if (networkMonitor != null) {
            // This collector exists only when a monitor was supplied. Without one,
            // isOnline keeps its default.
            orchestratorScope.launch {
                try {
                    // Every change in availability is written to isOnline and then lets
                    // the router rebuild a cloud strategy that depends on the network.
                    networkMonitor.isNetworkAvailable.collect { isAvailable ->
                        _uiState.update { currentState ->
                            currentState.copy(isOnline = isAvailable)
                        }
                        // Cloud-Uebersetzer benoetigen Netzwerk -- nach Verbindungsaenderung
                        // neu initialisieren, falls eine initialisierte Cloud-Strategie betroffen ist
                        try {
                            // Wrapped in its own try so that one failed reinitialisation is logged
                            // and the collection keeps running for later changes.
                            translationRouter.reinitializeCloudStrategyIfNeeded()
                        } catch (e: Exception) {
                            Log.e(TAG, "Reinitialisierung der Cloud-Strategie nach Netzwerkaenderung fehlgeschlagen", e)
                        }
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Cancellation is rethrown so that release can still stop this coroutine. Any
                    // other exception ends the collection after logging, and after that the status
                    // no longer updates.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Network monitor collection failed", e)
                }
            }
        }

        // Lade Uebersetzungsmodus und Provider aus den Praferenzen
        val prefs = translationPreferences
        // Preferences are read once, synchronously, during construction. Later changes to the
        // store are not picked up here. Missing API keys become empty strings.
        if (prefs != null) {
            // Both speakers start with the same stored voice. The setters below can change them
            // separately afterwards.
            val initialVoice = prefs.loadTtsVoicePreference()
            _uiState.update { it.copy(
                translationMode = prefs.loadTranslationMode(),
                cloudProvider = prefs.loadCloudProvider(),
                hasCustomGeminiApiKey = prefs.hasCustomGeminiApiKey(),
                geminiApiKey = prefs.loadCustomGeminiApiKey() ?: "",
                deeplApiKey = prefs.loadDeeplApiKey() ?: "",
                deeplFormality = prefs.loadFormality(),
                cloudTimeoutMs = prefs.loadCloudTimeoutMs(prefs.loadCloudProvider()),
                // Both speakers start with the stored voice preference
                speakerAVoicePreference = initialVoice,
                speakerBVoicePreference = initialVoice
            ) }
        }
    }

    /**
     * Only the state changes here. The voice is read when B's translations are spoken, and when
     * speaker B's utterances are replayed.
     */
    fun setSpeakerAVoicePreference(preference: TtsVoicePreference) {
        _uiState.update { it.copy(speakerAVoicePreference = preference) }
    }

    /**
     * The voice used to speak speaker A's translations, and used when speaker A's utterances are
     * replayed.
     */
    fun setSpeakerBVoicePreference(preference: TtsVoicePreference) {
        _uiState.update { it.copy(speakerBVoicePreference = preference) }
    }

    /**
     * The UI state changes at once. STT and the router receive only the language codes, so
     * Locale("de", "CH") becomes "de". Those updates run in a launched coroutine that the caller
     * does not wait for.
     */
    fun setLanguages(localeA: Locale, localeB: Locale) {
        _uiState.update { it.copy(sourceLanguage = localeA, targetLanguage = localeB) }
        orchestratorScope.launch {
            dualSttManager.setLanguages(localeA.language, localeB.language)
            translationRouter.updateLanguages(localeA.language, localeB.language)
        }
    }

    /**
     * Exchanges the two speakers' languages through setLanguages. For example, A=de and B=en
     * becomes A=en and B=de.
     */
    fun swapLanguages() {
        val currentState = _uiState.value
        val newSource = currentState.targetLanguage
        val newTarget = currentState.sourceLanguage
        setLanguages(newSource, newTarget)
    }

    /**
     * While isPaused is set, the channel feeds drop the captured audio, so nothing said meanwhile
     * is recognised. Capture itself goes on, and so do the level meters.
     */
    fun pause() {
        _uiState.update { it.copy(isPaused = true) }
    }

    fun resume() {
        _uiState.update { it.copy(isPaused = false) }
    }

    fun togglePause() {
        _uiState.update { it.copy(isPaused = !it.isPaused) }
    }

    /**
     * Empties the history and both speakers' interim entries. A running pipeline goes on.
     */
    fun clearHistory() {
        _uiState.update { state ->
            state.copy(
                conversationHistory = emptyList(),
                activeInterimSpeakerA = null,
                activeInterimSpeakerB = null,
                partialTranscription = "",
                finalizedTranslation = ""
            )
        }
    }

    /**
     * Blank translations are skipped. The isPaused flag is not checked, so a replay is spoken even
     * while paused.
     */
    fun replayUtterance(utterance: UtteranceItem) {
        if (utterance.translatedText.isNotBlank()) {
            // Replay using the listening speaker's voice preference
            val pref = if (utterance.speaker == SpeakerId.SPEAKER_A) {
                _uiState.value.speakerBVoicePreference
            } else {
                _uiState.value.speakerAVoicePreference
            }
            ttsEngine.speakInLanguage(utterance.translatedText, utterance.targetLocale, pref)
        }
    }

    /**
     * The default arguments read the current state at call time, so a plain call keeps the
     * languages already chosen.
     */
    fun startConversationalPipeline(
        localeA: Locale = _uiState.value.sourceLanguage,
        localeB: Locale = _uiState.value.targetLanguage
    ) {
        // A job that has completed or was cancelled no longer counts as active, so the pipeline
        // can be started again after it ends.
        if (pipelineJob?.isActive == true) {
            Log.w(TAG, "Conversational pipeline already active.")
            return
        }
        // A stopped pipeline may still be cleaning up; the new one waits for it below.
        val previousJob = pipelineJob

        // Pushes the languages to STT and the router in a launched coroutine, then resets the
        // per-session fields before the pipeline job starts.
        setLanguages(localeA, localeB)
        _uiState.update { it.copy(
            isTranslating = true,
            isPaused = false,
            activeInterimSpeakerA = null,
            activeInterimSpeakerB = null,
            errorMessage = null,
            isConversationalMode = true
        ) }

        // All listeners below are children of this job. Cancelling it in stop ends every one of
        // them, and then the finally block cleans up.
        pipelineJob = orchestratorScope.launch {
            try {
                previousJob?.join()
                // Initialize Translation Router for both directions
                val prepResult = translationRouter.prepareBothDirections()
                prepResult.onFailure { e ->
                    Log.e(TAG, "Uebersetzungsmodelle konnten nicht initialisiert werden: ${e.message}", e)
                    _uiState.update { it.copy(
                        errorMessage = "Uebersetzungsmodelle konnten nicht geladen werden: ${e.message}"
                    ) }
                }

                // Initialize Dual STT Manager
                try {
                    dualSttManager.initialize()
                } catch (e: Exception) {
                    Log.e(TAG, "Dual-STT-Initialisierung fehlgeschlagen: ${e.message}", e)
                    _uiState.update { it.copy(
                        errorMessage = "Spracherkennung konnte nicht initialisiert werden: ${e.message}"
                    ) }
                }

                // Start hardware capture
                audioHardwareManager.startCapture(this)

                // Feed the left channel to speaker A and the right channel to speaker B. Both feeds
                // skip audio while TTS is speaking or the session is paused.
                launch { SpeakerLeftCollection(this@ConversationalPipelineOrchestrator).collectSpeakerLeft() }
                launch { SpeakerRightCollection(this@ConversationalPipelineOrchestrator).collectSpeakerRight() }

                // When TTS stops speaking, both recognizers start again from a fresh stream, so no
                // half-heard words from before the playback are carried over.
                launch {
                    var wasSpeaking = false
                    ttsEngine.isSpeaking.collect { isSpeaking ->
                        if (wasSpeaking && !isSpeaking) ResetStreamLambda(this@ConversationalPipelineOrchestrator)()
                        wasSpeaking = isSpeaking
                    }
                }

                // Interim entries per speaker
                launch { TranscriptCollection(this@ConversationalPipelineOrchestrator).collectTranscripts() }

                // Final transcripts: translation, history and speech in the listener's voice
                launch { PipelineCollectionLambda(this@ConversationalPipelineOrchestrator)() }

                // Suspends until the job is cancelled, so the parent coroutine, and with it the
                // listeners and the finally block, stays alive for the whole session.
                awaitCancellation()
            } catch (e: kotlinx.coroutines.CancellationException) {
                Log.i(TAG, "Conversational pipeline coroutine cancelled.")
            } catch (e: Exception) {
                Log.e(TAG, "Conversational pipeline execution error", e)
                // Any other error marks the pipeline inactive and puts the message into
                // errorMessage before cleanup.
                _uiState.update { it.copy(isTranslating = false, errorMessage = "Pipeline-Fehler: ${e.message}") }
            } finally {
                // Runs on every exit path. Capture is stopped first so that no new audio reaches
                // STT while it is released.
                audioHardwareManager.stopCapture()
                // Use the application scope for cleanup
                scope.launch {
                    dualSttManager.release()
                }
                ttsEngine.stop()
                // The level fields are reset to -120 dBFS and detection to false, so the meters
                // show silence once capture has stopped, unless a newer session has already begun.
                if (pipelineJob == coroutineContext[Job]) _uiState.update { it.copy(isTranslating = false, isPaused = false, speakerLeftDbfs = -120f, speakerRightDbfs = -120f, isSpeakerLeftDetected = false, isSpeakerRightDetected = false) }
            }
        }
    }

    /**
     * pipelineJob is kept after cancelling. A cancelled job no longer counts as active, so a start
     * right afterwards passes the guard, and its pipeline waits until the old finally block has
     * run. Cancellation only requests the stop, and cleanup happens later in finally.
     */
    fun stop() {
        // Speech stops at once here. The finally block calls ttsEngine.stop again when it runs.
        ttsEngine.stop()
        pipelineJob?.cancel()
    }

    /**
     * release also cancels orchestratorJob, which ends the state collectors. Coroutines launched
     * later in orchestratorScope will not run, so this instance cannot be started again. After
     * that, STT and the router are released directly.
     */
    fun release() {
        stop()
        orchestratorJob.cancel()
        dualSttManager.release()
        translationRouter.release()
    }
}
