/*
 * The cloud service that HybridTranslationManager uses while online with a key set.
 */
package com.alvodex.ojtranslator.core.translation

enum class CloudTranslationProvider {
    GEMINI,
    DEEPL,
}
