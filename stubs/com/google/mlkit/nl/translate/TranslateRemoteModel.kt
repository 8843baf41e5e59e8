/*
 * Stand-in for ML Kit's translation model handle (the registries serve no ML Kit translate): the
 * language whose model is meant.
 */
package com.google.mlkit.nl.translate

class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
