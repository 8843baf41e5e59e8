/*
 * Which engine produced a translation. NONE marks the empty result of blank input.
 */
package com.alvodex.ojtranslator.core.translation

enum class TranslationSource {
    NONE,
    OFFLINE_MLKIT,
    CLOUD_GEMINI,
    CLOUD_DEEPL,
}
