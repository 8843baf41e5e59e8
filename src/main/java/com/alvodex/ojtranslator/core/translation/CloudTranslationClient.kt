/*
 * One cloud translation service (DeepL or Gemini): translates one text between two language codes
 * and returns the translation, or a failure, as a Result. formality is a DeepL option that other
 * services may ignore.
 */
package com.alvodex.ojtranslator.core.translation

interface CloudTranslationClient {
    suspend fun translate(
        sourceText: String,
        sourceLang: String,
        targetLang: String,
        formality: DeeplFormality
    ): Result<String>
}
