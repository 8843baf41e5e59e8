/*
 * Stand-in for ML Kit's translator options (the registries serve no ML Kit translate): the
 * language pair a translator is made for.
 */
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}
