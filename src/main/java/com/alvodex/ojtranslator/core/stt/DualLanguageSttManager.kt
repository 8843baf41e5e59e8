/*
 * Turns audio into speaker-tagged transcripts using two speech engines, one per speaker. Audio
 * enters through the feed methods, which pass sample blocks to one engine or both on the
 * configured dispatcher. After initialize, four collector coroutines read each engine's interim
 * and final text, trim it, drop blank results and re-emit the rest into two merged flows tagged
 * with the speaker and that speaker's current language. The language fields are shared between
 * setLanguages and those collectors, so a language change applies to transcripts emitted
 * afterwards. initialize must run before the merged flows carry anything, and release ends all
 * collection until the next initialize.
 */
package com.alvodex.ojtranslator.core.stt

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * STT-Manager für bilaterale Sprachübersetzung mit zwei [SttEngine]-Instanzen.
 *
 * - [engineA] transkribiert Sprecher A (Standard: Deutsch)
 * - [engineB] transkribiert Sprecher B (Standard: Englisch)
 * - [feedMono] speist denselben Audio-Block in beide Engines
 *
 * Die Transkripte beider Engines werden mit ihrer [SpeakerId] in [conversationalInterim]
 * und [conversationalFinal] zusammengeführt; [speakerAInterim], [speakerAFinal],
 * [speakerBInterim] und [speakerBFinal] liefern die Flows der Engines direkt.
 *
 * Über [setLanguages] kann die Sprachzuordnung geändert werden, ohne den Manager neu
 * erstellen zu müssen.
 */
class DualLanguageSttManager(
    private val engineA: SttEngine,
    private val engineB: SttEngine,
    languageA: String = "de",
    languageB: String = "en",
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    private val tag = "DualLanguageSttManager"

    /**
     * A SupervisorJob keeps a failure in one collector from cancelling the others, and cancelling
     * its children stops every coroutine launched in this scope.
     */
    private val managerJob = SupervisorJob()
    private val scope = CoroutineScope(dispatcher + managerJob)
    /**
     * Each holds the parent of one engine's two collectors, so both can be cancelled together.
     */
    private var collectionJobA: Job? = null
    private var collectionJobB: Job? = null

    // Aktuelle Sprachen der beiden Sprecher
    var languageA: String = languageA
        /**
         * Writable only through setLanguages; the collectors read these at each emission rather
         * than capturing them at launch.
         */
        private set
    var languageB: String = languageB
        private set

    /**
     * There is no replay, so subscribers see only later transcripts, and an emit with no
     * subscriber is discarded; the 32-slot buffer lets emit return without waiting on slow
     * subscribers until it fills, after which emit suspends the collector.
     */
    private val _conversationalInterim = MutableSharedFlow<ConversationalTranscript>(extraBufferCapacity = 32)

    /**
     * Interim/Partielle Transkripte von BEIDEN Sprechern, markiert mit [SpeakerId].
     */
    val conversationalInterim: SharedFlow<ConversationalTranscript> = _conversationalInterim.asSharedFlow()

    private val _conversationalFinal = MutableSharedFlow<ConversationalTranscript>(extraBufferCapacity = 32)

    /**
     * Finale Transkripte von BEIDEN Sprechern, markiert mit [SpeakerId].
     */
    val conversationalFinal: SharedFlow<ConversationalTranscript> = _conversationalFinal.asSharedFlow()

    /**
     * Interim/Partielle Transkripte NUR von Sprecher A.
     * Direkt von [engineA] ohne Merge-Overhead.
     */
    val speakerAInterim: SharedFlow<String> get() = engineA.interimTranscript

    /** Finale Transkripte NUR von Sprecher A. */
    val speakerAFinal: SharedFlow<String> get() = engineA.finalTranscript

    /**
     * Interim/Partielle Transkripte NUR von Sprecher B.
     * Direkt von [engineB] ohne Merge-Overhead.
     */
    val speakerBInterim: SharedFlow<String> get() = engineB.interimTranscript

    /** Finale Transkripte NUR von Sprecher B. */
    val speakerBFinal: SharedFlow<String> get() = engineB.finalTranscript

    /**
     * Setzt die Sprachen, initialisiert beide Engines nacheinander und startet das Event-Merging.
     * Muss einmalig vor der Verwendung aufgerufen werden.
     */
    suspend fun initialize() = withContext(dispatcher) {
        Log.i(tag, "Initialisiere DualLanguageSttManager (Sprecher A: $languageA, Sprecher B: $languageB)...")

        // Languages are set before the engines are initialized, so each engine starts with its
        // speaker's language.
        engineA.setLanguage(languageA)
        engineB.setLanguage(languageB)

        // Sequential: engineB is initialized only after engineA.initialize returns, and an
        // exception from either skips starting collection.
        engineA.initialize()
        engineB.initialize()

        // Collection starts last, so the merged flows stay silent until both engines are
        // initialized.
        startEventCollection()
    }

    private fun startEventCollection() {
        // Cancelling earlier collectors first means a repeated initialize does not leave two
        // collectors per flow, which would emit every transcript twice.
        collectionJobA?.cancel()
        collectionJobB?.cancel()

        // Nicht-leere Transkripte beider Engines mit Sprecherkennung in die gemeinsamen Flows weiterleiten
        collectionJobA = scope.launch {
            // Interim and final flows need separate child coroutines because collect on a
            // SharedFlow does not return on its own, so one coroutine could read only one of them.
            launch {
                engineA.interimTranscript.collect { text ->
                    val cleaned = text.trim()
                    // Blank results are dropped: "  hallo " is emitted as "hallo", while "   "
                    // emits nothing.
                    if (cleaned.isNotEmpty()) {
                        // languageA is read at emit time, so after setLanguages("fr", "en") later
                        // transcripts from A carry "fr".
                        _conversationalInterim.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_A, cleaned, languageA, isFinal = false)
                        )
                    }
                }
            }
            launch {
                engineA.finalTranscript.collect { text ->
                    val cleaned = text.trim()
                    if (cleaned.isNotEmpty()) {
                        _conversationalFinal.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_A, cleaned, languageA, isFinal = true)
                        )
                    }
                }
            }
        }

        // Mirrors the A side with SPEAKER_B and languageB, feeding the same merged flows, so order
        // between speakers follows emission timing.
        collectionJobB = scope.launch {
            launch {
                engineB.interimTranscript.collect { text ->
                    val cleaned = text.trim()
                    if (cleaned.isNotEmpty()) {
                        _conversationalInterim.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_B, cleaned, languageB, isFinal = false)
                        )
                    }
                }
            }
            launch {
                engineB.finalTranscript.collect { text ->
                    val cleaned = text.trim()
                    if (cleaned.isNotEmpty()) {
                        _conversationalFinal.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_B, cleaned, languageB, isFinal = true)
                        )
                    }
                }
            }
        }
    }

    /**
     * Führt Audio in Sprecher-A-Engine ein.
     *
     * @param samples Float32-Audio.
     */
    suspend fun feedSpeakerA(samples: FloatArray) = withContext(dispatcher) {
        engineA.feedAudio(samples)
    }

    /**
     * Führt Audio in Sprecher-B-Engine ein.
     *
     * @param samples Float32-Audio.
     */
    suspend fun feedSpeakerB(samples: FloatArray) = withContext(dispatcher) {
        engineB.feedAudio(samples)
    }

    /**
     * Legacy: Führt gemeinsam Audio in BEIDE Engines ein (für Mono-Kanal-Setup).
     * Verwendet wenn kein Stereo-Mikrofon verfügbar ist.
     *
     * @param samples Float32-Audio.
     */
    suspend fun feedMono(samples: FloatArray) = withContext(dispatcher) {
        // The same array goes to both engines in turn; engineB receives it only after
        // engineA.feedAudio returns.
        engineA.feedAudio(samples)
        engineB.feedAudio(samples)
    }

    /**
     * Setzt Sprache beider Engines dynamisch (ohne Neuinitialisierung).
     * @param langA Sprachcode für Sprecher A (z. B. "de").
     * @param langB Sprachcode für Sprecher B (z. B. "en").
     */
    suspend fun setLanguages(langA: String, langB: String) = withContext(dispatcher) {
        // Fields change first, then the engines; neither the engines nor the collectors are
        // restarted.
        languageA = langA
        languageB = langB
        engineA.setLanguage(langA)
        engineB.setLanguage(langB)
    }

    /**
     * Setzt den Stream beider Engines zurück.
     */
    suspend fun resetStream() = withContext(dispatcher) {
        // Collectors and language settings are left untouched.
        engineA.resetStream()
        engineB.resetStream()
    }

    /**
     * Gibt alle Ressourcen frei; ein erneutes [initialize] startet den Manager wieder.
     */
    fun release() {
        // Collection is cancelled before the engines are released.
        collectionJobA?.cancel()
        collectionJobB?.cancel()
        // Only the children are cancelled, so the scope stays usable for a later initialize.
        managerJob.cancelChildren()

        // Unlike the other methods, release runs on the caller's thread without switching to the
        // dispatcher.
        engineA.release()
        engineB.release()
    }
}
