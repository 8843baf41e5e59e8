/*
 * A translated text with the engine that produced it and the time the translation took.
 */
package com.alvodex.ojtranslator.core.translation

data class TranslationResult(
    val text: String,
    val source: TranslationSource,
    val latencyMs: Long,
)
