/*
 * Routes each utterance of a two-language conversation to one of two translation engines, based on
 * its detected source language. The router holds the current language pair. prepareBothDirections
 * must succeed, directly or through updateLanguages, before translate can rely on both engines
 * being ready. translate sends text to reverseEngine only when the detected language matches
 * languageB; everything else goes to forwardEngine. Suspend work runs on the injected dispatcher,
 * Dispatchers.IO by default, and release frees both engines.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dolmetscher-Modus: Routing der Konversation zwischen Sprache A und Sprache B.
 *
 * Enthaelt keine eigene Uebersetzungslogik, sondern koordiniert zwei Instanzen
 * des [TranslationEngine]-Interfaces:
 *  - [forwardEngine]: Sprache A → Sprache B
 *  - [reverseEngine]: Sprache B → Sprache A
 */
class ConversationalTranslationRouter(
    languageA: String = "de",
    languageB: String = "en",
    private val forwardEngine: TranslationEngine,
    private val reverseEngine: TranslationEngine,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Both languages can only be changed through updateLanguages, which also re-prepares both
     * engines.
     */
    var languageA: String = languageA
        private set
    var languageB: String = languageB
        private set

    private val tag = "ConversationalRouter"

    /**
     * Any source that is not languageB, including null or a third language, counts as languageA.
     * With the pair de/en, "EN" yields "de", while "fr" or null yields "en".
     */
    fun resolveTargetLanguage(sourceLanguage: String?): String =
        if (sourceLanguage.equals(languageB, ignoreCase = true)) languageA else languageB

    /**
     * Uses the same rule as resolveTargetLanguage, so with de/en a source of "fr" is treated as
     * "de".
     */
    fun resolveEffectiveSourceLanguage(sourceLanguage: String?): String =
        if (sourceLanguage.equals(languageB, ignoreCase = true)) languageB else languageA

    /**
     * Bereitet beide Richtungen vor: Sprache A -> Sprache B (forwardEngine)
     * und danach Sprache B -> Sprache A (reverseEngine). Bricht beim ersten Fehler ab.
     */
    suspend fun prepareBothDirections(): Result<Unit> = withContext(dispatcher) {
        Log.i(tag, "Initialisiere Uebersetzer fuer beide Richtungen ($languageA <-> $languageB)...")

        // The forward direction is prepared first, and a failure here returns before reverseEngine
        // is ever prepared.
        val forwardResult = forwardEngine.prepareTranslator(languageA, languageB)
        if (forwardResult.isFailure) {
            Log.e(tag, "Fehler bei Vorbereitung der Vorwaerts-Richtung ($languageA -> $languageB)", forwardResult.exceptionOrNull())
            return@withContext forwardResult
        }

        val reverseResult = reverseEngine.prepareTranslator(languageB, languageA)
        if (reverseResult.isFailure) {
            Log.e(tag, "Fehler bei Vorbereitung der Rueckwaerts-Richtung ($languageB -> $languageA)", reverseResult.exceptionOrNull())
            return@withContext reverseResult
        }

        Log.i(tag, "Beide Uebersetzungsrichtungen ($languageA <-> $languageB) erfolgreich einsatzbereit.")
        Result.success(Unit)
    }

    /**
     * Leitet den Text je nach erkannter Quellsprache an die passende TranslationEngine weiter:
     * Sprache B geht an [reverseEngine], alles andere an [forwardEngine].
     * Leerer Text liefert ein leeres Ergebnis.
     */
    suspend fun translate(text: String, detectedSourceLanguage: String?): Result<TranslationResult> =
        withContext(dispatcher) {
            // Blank or whitespace-only text returns an empty result without calling either engine.
            if (text.isBlank()) {
                return@withContext Result.success(TranslationResult("", TranslationSource.NONE, 0L))
            }
            // A null language gives null, and == true turns that into false, so the text goes
            // forward.
            val isFromB = detectedSourceLanguage?.equals(languageB, ignoreCase = true) == true
            val targetEngine = if (isFromB) reverseEngine else forwardEngine
            val direction = if (isFromB) "$languageB -> $languageA" else "$languageA -> $languageB"
            Log.d(tag, "Leite Uebersetzung fuer Richtung $direction weiter (Quelle: '$detectedSourceLanguage')")
            targetEngine.translateWithSource(text)
        }

    /** Setzt beide Sprachen neu und bereitet beide Richtungen erneut vor. */
    suspend fun updateLanguages(newLanguageA: String, newLanguageB: String): Result<Unit> =
        withContext(dispatcher) {
            // The new pair is stored before preparing, so prepareBothDirections builds both
            // engines for it and its Result is returned unchanged.
            languageA = newLanguageA
            languageB = newLanguageB
            prepareBothDirections()
        }

    /**
     * Called on each connectivity change. Both engines read the preferences and the network state
     * afresh for every translation, so the router holds no cloud state to rebuild.
     */
    fun reinitializeCloudStrategyIfNeeded() {
        Log.d(tag, "Netzwerk geaendert; Cloud oder Offline wird je Uebersetzung gewaehlt.")
    }

    /** Gibt die Uebersetzer beider Richtungen frei. */
    fun release() {
        forwardEngine.release()
        reverseEngine.release()
    }
}
