/*
 * Defines a translation engine that must be prepared with a source and target language before it
 * translates text. The engine also downloads and checks language models per language and exposes
 * the current pair as state flows. release() frees its resources.
 */
package com.alvodex.ojtranslator.core.translation

import kotlinx.coroutines.flow.StateFlow

interface TranslationEngine {
    suspend fun prepareTranslator(sourceLang: String, targetLang: String): Result<Unit>
    suspend fun translateText(text: String): Result<String>
    /**
     * By default this times translateText and tags the result as offline ML Kit. Engines with
     * other sources would override it. The coercion keeps the latency at zero or above if the
     * clock steps back.
     */
    suspend fun translateWithSource(text: String): Result<TranslationResult> {
        val started = System.currentTimeMillis()
        return translateText(text).map { translated ->
            TranslationResult(
                text = translated,
                source = TranslationSource.OFFLINE_MLKIT,
                latencyMs = (System.currentTimeMillis() - started).coerceAtLeast(0L),
            )
        }
    }
    suspend fun downloadModel(languageCode: String): Result<Unit>
    suspend fun isModelDownloaded(languageCode: String): Boolean
    fun release()
    
    val currentSourceLang: StateFlow<String>
    val currentTargetLang: StateFlow<String>
}
