/*
 * Runs a two-speaker voice translation session and exposes everything it knows as one
 * TranslationUiState flow. At construction it starts collectors that copy hardware levels, TTS
 * activity, network status and stored preferences into that state. startConversationalPipeline
 * prepares translation and recognition, starts capture, and launches child coroutines under one
 * pipeline job: an echo gate that mutes recognition while the app speaks, a throttled interim
 * translator for partial text, and one final-utterance listener per speaker. Each listener
 * translates, appends to the capped history, and speaks the result in the listener's language.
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
import kotlin.math.absoluteValue
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * Orchestrates the conversational voice translation pipeline:
 * audio capture -> dual-language STT -> translation router -> TTS.
 */
class ConversationalPipelineOrchestrator(
    private val audioHardwareManager: AudioHardwareManager,
    private val dualSttManager: DualLanguageSttManager,
    private val translationRouter: ConversationalTranslationRouter,
    private val ttsEngine: TtsEngine,
    private val scope: CoroutineScope,
    private val networkMonitor: NetworkConnectivityMonitor? = null,
    private val translationPreferences: TranslationPreferences? = null
) {
    /**
     * Holds the log tag and the history cap applied by the final-utterance listeners.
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
    private val _uiState = MutableStateFlow(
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
    private var pipelineJob: Job? = null

    /**
     * These collectors run from construction until release cancels orchestratorJob, whether or not
     * a pipeline is running.
     */
    init {
        // --- Coroutines mapping hardware and TTS states to the UI ---
        orchestratorScope.launch {
            // A non-null device state counts as connected. Null means the jack is absent.
            audioHardwareManager.inputDeviceState.collect { state ->
                _uiState.update { it.copy(isAudioJackConnected = state != null) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.outputDeviceState.collect { state ->
                _uiState.update { it.copy(isHeadphonesConnected = state != null) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.speakerLeftDbfs.collect { dbfs ->
                _uiState.update { it.copy(speakerALeftChannelDbfs = dbfs) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.speakerRightDbfs.collect { dbfs ->
                _uiState.update { it.copy(speakerARightChannelDbfs = dbfs) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerLeftSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSpeakerALeftSignalDetected = detected) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerRightSignalDetected.collect { detected ->
                _uiState.update { it.copy(isSpeakerARightSignalDetected = detected) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isStereoInputActive.collect { isStereo ->
                _uiState.update { it.copy(isStereoInputActive = isStereo) }
            }
        }
        // Sammle Aufnahme-Diagnose (aktive Kanaele + Pegel pro Quelle)
        orchestratorScope.launch {
            // Writes the same speaker-A level and detection fields as the single-value collectors
            // above. Whichever flow emitted last decides the value shown.
            audioHardwareManager.captureDiagnostics.collect { captureDiagnostics ->
                val left = captureDiagnostics.leftSource
                val right = captureDiagnostics.rightSource

                // A source reports this constant as its label when it is not capturing. Stereo
                // counts as active only when neither side carries it.
                val reasonNotActive = AudioCaptureDiagnostics.REASON_NOT_ACTIVE

                _uiState.update { state ->
                    state.copy(
                        aleftSourceLabel = left.label,
                        aleftPeakDbfs = left.peakDbfs,
                        aleftRmsDbfs = left.rmsDbfs,
                        aleftSignalDetected = left.signalDetected,
                        arightSourceLabel = right.label,
                        arightPeakDbfs = right.peakDbfs,
                        arightRmsDbfs = right.rmsDbfs,
                        arightSignalDetected = right.signalDetected,
                        // Sprecher-Mapping: links = Sprecher A, rechts = Sprecher B
                        speakerALeftChannelDbfs = left.peakDbfs,
                        speakerARightChannelDbfs = right.peakDbfs,
                        isSpeakerALeftSignalDetected = left.signalDetected,
                        isSpeakerARightSignalDetected = right.signalDetected,
                        isStereoInputActive = left.label != reasonNotActive && right.label != reasonNotActive
                    )
                }
            }
        }
        orchestratorScope.launch {
            ttsEngine.isSpeaking.collect { speaking ->
                _uiState.update { currentState -> currentState.copy(isAppSpeaking = speaking) }
            }
        }

        // Beobachte Netzwerk-Verbindung
        if (networkMonitor != null) {
            // This collector exists only when a monitor was supplied. Without one,
            // connectivityStatus keeps its default.
            orchestratorScope.launch {
                try {
                    // Every change in availability is mapped to ONLINE or OFFLINE and then lets
                    // the router rebuild a cloud strategy that depends on the network.
                    networkMonitor.isNetworkAvailable.collect { isAvailable ->
                        val connectivityStatus = if (isAvailable) {
                            ConnectivityStatus.ONLINE
                        } else {
                            ConnectivityStatus.OFFLINE
                        }
                        _uiState.update { currentState ->
                            currentState.copy(connectivityStatus = connectivityStatus)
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
                hasCustomApiKey = prefs.hasCustomGeminiApiKey(),
                geminiApiKey = prefs.loadCustomGeminiApiKey() ?: "",
                deeplApiKey = prefs.loadDeeplApiKey() ?: "",
                formality = prefs.loadFormality(),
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
     * In the code here, isPaused is checked only before speaking a new final translation. Capture,
     * recognition, translation and history updates go on while paused.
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
     * Because new ids are the last id plus one, emptying the history makes the next utterance
     * start again at id 1.
     */
    fun clearHistory() {
        _uiState.update { state ->
            state.copy(
                conversationHistory = emptyList(),
                interimSourceText = "",
                partialSourceText = "",
                interimTranslatedText = "",
                latestTranslatedText = "",
                activeSpeaker = null,
                lastSpeakerAUtterance = null,
                lastSpeakerBUtterance = null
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

        // Pushes the languages to STT and the router in a launched coroutine, then resets the
        // per-session fields before the pipeline job starts.
        setLanguages(localeA, localeB)
        _uiState.update { it.copy(
            isPipelineActive = true,
            isPaused = false,
            isProcessing = false,
            interimSourceText = "",
            interimTranslatedText = "",
            activeSpeaker = null,
            errorMessage = null,
            isConversationalMode = true,
            lastSpeakerAUtterance = null,
            lastSpeakerBUtterance = null
        ) }

        // All listeners below are children of this job. Cancelling it in stop ends every one of
        // them, and then the finally block cleans up.
        pipelineJob = orchestratorScope.launch {
            try {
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

                // Launch capture listener that pauses STT while TTS is speaking
                launch {
                    var isWaitingToResume = false

                    // combine emits when either a new stereo snapshot or a speaking change
                    // arrives. collectLatest cancels the handler still running, including its
                    // resume delay, when the next pair comes in.
                    combine(audioHardwareManager.snapshotFlow, ttsEngine.isSpeaking) { pair, isSpeaking ->
                        Pair(pair, isSpeaking)
                    }.collectLatest { (pair, isSpeaking) ->
                        val (leftBuffer, rightBuffer) = pair

                        // STT is paused only on the first speaking emission. isWaitingToResume
                        // stops repeated pause calls while TTS keeps talking.
                        if (isSpeaking) {
                            // TTS is active. If we are waiting to resume but TTS just started, stay muted.
                            if (!isWaitingToResume) {
                                isWaitingToResume = true
                                dualSttManager.pause()
                            }
                        } else {
                            // After TTS ends, recognition stays paused until a snapshot shows the
                            // echo tail has died away on both channels.
                            if (isWaitingToResume) {
                                // Check if audio buffers still contain the previous tail-end echo
                                val leftSamples = leftBuffer.getCopyOfSamples()
                                val rightSamples = rightBuffer.getCopyOfSamples()

                                // Starting at negative infinity means the first magnitude, which
                                // is always 0 or more, replaces the start value.
                                var lMax = Float.NEGATIVE_INFINITY
                                var rMax = Float.NEGATIVE_INFINITY
                                // Only the first STEREO_EVALUATION_WINDOW_SAMPLES of each copied
                                // buffer are scanned for their peak magnitude.
                                for (i in 0 until EchoFilterEngine.STEREO_EVALUATION_WINDOW_SAMPLES) {
                                    val mag = leftSamples[i].absoluteValue
                                    if (mag > lMax) lMax = mag
                                    val magR = rightSamples[i].absoluteValue
                                    if (magR > rMax) rMax = magR
                                }

                                // Converts the peak to dBFS. The 1e-7 offset keeps log10 away from
                                // zero, so pure silence gives about -140 dBFS instead of negative
                                // infinity.
                                val lDbfs = 20.0f * log10(lMax + 1e-7f)
                                val rDbfs = 20.0f * log10(rMax + 1e-7f)
                                val echoThreshold = -34.0f

                                // Both channels must be under -34 dBFS. A peak of 0.01 gives about
                                // -40 dBFS and allows a resume. A peak of 0.05 gives about -26
                                // dBFS, so the gate waits for a later snapshot.
                                if (lDbfs < echoThreshold && rDbfs < echoThreshold) {
                                    // Wait before discarding the buffered echo and resuming STT
                                    delay(dualSttManager.getFeedbackSuppressionDelayMs().toLong())
                                    // Pending audio is discarded before recognition resumes, so
                                    // speech captured during playback is not recognised.
                                    dualSttManager.discardPendingBufferAndResume()
                                    // Resetting the flag lets the next TTS start pause STT again.
                                    isWaitingToResume = false
                                }
                            }
                        }
                    }
                }

                // Launch Interim Text Listener
                launch {
                    // lastInterimProcessingTime starts at 0, so the first partial is always
                    // translated at once. scheduledInterimJob holds at most one delayed
                    // translation.
                    var lastInterimProcessingTime = 0L
                    var scheduledInterimJob: Job? = null
                    

                    combine(dualSttManager.speakerAPartialText, dualSttManager.speakerBPartialText) { textA, textB ->
                        Pair(textA, textB)
                    }.collect { (textA, textB) ->
                        val partialSpeaker = if (textA.isNotBlank()) SpeakerId.SPEAKER_A else SpeakerId.SPEAKER_B
                        // When both speakers have partial text, speaker A's text and speaker A as
                        // the speaker are used. Speaker B is used only when A's text is blank.
                        val partialText = if (textA.isNotBlank()) textA else textB

                        // When both partials are blank, the partial line and the interim
                        // translation are cleared, and any delayed translation is cancelled.
                        if (partialText.isBlank()) {
                            _uiState.update { it.copy(partialSourceText = "", latestTranslatedText = "") }
                            scheduledInterimJob?.cancel()
                            scheduledInterimJob = null
                            return@collect
                        }

                        _uiState.update { it.copy(partialSourceText = partialText) }

                        val now = System.currentTimeMillis()
                        val delta = now - lastInterimProcessingTime

                        // Example: the last translation ran at t=10000. A partial at 10600 has
                        // delta 600 and is scheduled 900 ms later. A partial at 11000 replaces
                        // that with a 500 ms delay. A partial at 11700 has delta 1700 and runs at
                        // once.
                        if (delta >= 1500) { // Throttle interim translations
                            lastInterimProcessingTime = now
                            scheduledInterimJob?.cancel()
                            scheduledInterimJob = null
                            
                            // An immediate translation is not stored in scheduledInterimJob, so
                            // later partials do not cancel it.
                            launch {
                                val interimResult = translationRouter.translateStream(
                                    text = partialText,
                                    speaker = partialSpeaker,
                                    onNewMaxStableChunk = { /* Partial callbacks don't express ended utterances */ }
                                )
                                interimResult.onSuccess { info ->
                                    _uiState.update { state -> state.copy(latestTranslatedText = info.result.translatedText) }
                                }.onFailure { e ->
                                    Log.e(TAG, "Inter-Utterance-Translation failed: ${e.message}", e)
                                }
                            }
                        } else {
                            // Schedule a throttled interim update
                            scheduledInterimJob?.cancel()
                            // The delayed job keeps the partialText of this emission. A newer
                            // partial cancels it and schedules its own text.
                            scheduledInterimJob = launch {
                                delay(1500 - delta)
                                ensureActive() // Throw CancellationException if cancelled after wakeup
                                // The translation is a child of the scheduled job. Cancelling
                                // scheduledInterimJob therefore also cancels a translation that is
                                // still running.
                                launch {
                                    val interimResult = translationRouter.translateStream(
                                        text = partialText,
                                        speaker = partialSpeaker,
                                        onNewMaxStableChunk = { /* Drop partial callbacks */ }
                                    )
                                    interimResult.onSuccess { info ->
                                        _uiState.update { state -> state.copy(latestTranslatedText = info.result.translatedText) }
                                    }.onFailure { e ->
                                        Log.e(TAG, "Inter-Utterance-Translation failed: ${e.message}", e)
                                    }
                                }
                            }
                        }
                    }
                }

                // Launch Speaker A Final Utterance Listener
                launch {
                    // Final text is translated and appended before the next emission is handled,
                    // so A's utterances are processed one at a time, in order.
                    dualSttManager.speakerAFinalUtterance.collect { textA ->
                        if (textA.isNotBlank()) {
                            // The source locale comes from the language tag STT reports. It falls
                            // back to "en" when none is reported.
                            val rawKey = dualSttManager.getSpeakerALanguageTag() ?: "en"
                            val matchedLocale = Locale(rawKey)

                            val currentHistory = _uiState.value.conversationHistory
                            // Ids grow from the last item, not from the list size. With ids 1 to
                            // 500 stored, the next id is 501, and takeLast then drops id 1.
                            val newId = if (currentHistory.isEmpty()) 1L else currentHistory.last().id + 1L
                            
                            var translatedText = ""
                            // translateStream suspends until it returns a Result. On success only
                            // the final translatedText is kept, and a failure is logged.
                            translationRouter.translateStream(
                                text = textA,
                                speaker = SpeakerId.SPEAKER_A,
                                onNewMaxStableChunk = { /* Final commit callback */ }
                            ).onSuccess { info ->
                                translatedText = info.result.translatedText
                            }.onFailure { e ->
                                Log.e(TAG, "Utterance-Translation failed: ${e.message}", e)
                            }

                            // A failed or empty translation is replaced by a placeholder that
                            // contains the source text. This placeholder is stored and spoken like
                            // a normal translation.
                            if (translatedText.isBlank()) {
                                translatedText = "Translating... ($textA)"
                            }
                            
                            val newUtterance = UtteranceItem(
                                id = newId,
                                timestamp = System.currentTimeMillis(),
                                speaker = SpeakerId.SPEAKER_A,
                                sourceLocale = matchedLocale,
                                targetLocale = _uiState.value.targetLanguage,
                                sourceText = textA,
                                translatedText = translatedText
                            )
                            
                            // The history update is based on the currentHistory read before the
                            // translation. It clears the partial and interim fields and keeps at
                            // most MAX_CONVERSATION_HISTORY items.
                            _uiState.update { it.copy(
                                partialSourceText = "",
                                latestTranslatedText = translatedText,
                                interimSourceText = "",
                                interimTranslatedText = "",
                                conversationHistory = (currentHistory + newUtterance).takeLast(MAX_CONVERSATION_HISTORY)
                            ) }
                            
                            // Spoken in B's language with B's voice. The resulting isSpeaking
                            // change makes the echo gate pause recognition.
                            if (!_uiState.value.isPaused) {
                                ttsEngine.speakInLanguage(translatedText, _uiState.value.targetLanguage, _uiState.value.speakerBVoicePreference)
                            }
                        }
                    }
                }

                // Launch Speaker B Final Utterance Listener
                launch {
                    // Mirrors speaker A's listener with the directions swapped. The text is
                    // translated into A's language, spoken with A's voice, and the source-language
                    // fallback is "de".
                    dualSttManager.speakerBFinalUtterance.collect { textB ->
                        if (textB.isNotBlank()) {
                            val rawKey = dualSttManager.getSpeakerBLanguageTag() ?: "de"
                            val matchedLocale = Locale(rawKey)

                            val currentHistory = _uiState.value.conversationHistory
                            // Uses the same id rule as speaker A's listener, so ids from both
                            // speakers come from one sequence.
                            val newId = if (currentHistory.isEmpty()) 1L else currentHistory.last().id + 1L
                            
                            var translatedText = ""
                            translationRouter.translateStream(
                                text = textB,
                                speaker = SpeakerId.SPEAKER_B,
                                onNewMaxStableChunk = { /* Final commit callback */ }
                            ).onSuccess { info ->
                                translatedText = info.result.translatedText
                            }.onFailure { e ->
                                Log.e(TAG, "Utterance-Translation failed: ${e.message}", e)
                            }

                            // The same placeholder rule as for speaker A applies when the
                            // translation fails or comes back blank.
                            if (translatedText.isBlank()) {
                                translatedText = "Translating... ($textB)"
                            }
                            
                            val newUtterance = UtteranceItem(
                                id = newId,
                                timestamp = System.currentTimeMillis(),
                                speaker = SpeakerId.SPEAKER_B,
                                sourceLocale = matchedLocale,
                                targetLocale = _uiState.value.sourceLanguage,
                                sourceText = textB,
                                translatedText = translatedText
                            )
                            
                            _uiState.update { it.copy(
                                partialSourceText = "",
                                latestTranslatedText = translatedText,
                                interimSourceText = "",
                                interimTranslatedText = "",
                                conversationHistory = (currentHistory + newUtterance).takeLast(MAX_CONVERSATION_HISTORY)
                            ) }
                            
                            if (!_uiState.value.isPaused) {
                                // Uses sourceLanguage as the output language, because that field
                                // holds speaker A's language.
                                ttsEngine.speakInLanguage(translatedText, _uiState.value.sourceLanguage, _uiState.value.speakerAVoicePreference)
                            }
                        }
                    }
                }

                // Suspends until the job is cancelled, so the parent coroutine, and with it the
                // listeners and the finally block, stays alive for the whole session.
                awaitCancellation()
            } catch (e: kotlinx.coroutines.CancellationException) {
                Log.i(TAG, "Conversational pipeline coroutine cancelled.")
            } catch (e: Exception) {
                Log.e(TAG, "Conversational pipeline execution error", e)
                // Any other error marks the pipeline inactive and puts the message into
                // errorMessage before cleanup.
                _uiState.update { it.copy(isPipelineActive = false, errorMessage = "Pipeline-Fehler: ${e.message}") }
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
                // show silence once capture has stopped.
                _uiState.update { it.copy(isPipelineActive = false, isPaused = false, speakerALeftChannelDbfs = -120f, speakerARightChannelDbfs = -120f, isSpeakerALeftSignalDetected = false, isSpeakerARightSignalDetected = false) }
            }
        }
    }

    /**
     * pipelineJob is cleared before cancelling, so a start right afterwards passes the guard even
     * while the old finally block is still running. Cancellation only requests the stop, and
     * cleanup happens later in finally.
     */
    fun stop() {
        val job = pipelineJob
        pipelineJob = null
        // Speech stops at once here. The finally block calls ttsEngine.stop again when it runs.
        ttsEngine.stop()
        job?.cancel()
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
