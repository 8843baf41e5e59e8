/*
 * Locates the streaming transducer model in the app assets: one folder per language, each holding
 * encoder, decoder, joiner and tokens files. validateAssets checks that all four are there and
 * returns their asset paths, which OfflineSttEngine passes to the recognizer configuration.
 */
package com.alvodex.ojtranslator.core.stt

import android.content.res.AssetManager

object ModelAssetLoader {
    private const val MODEL_DIR_PREFIX = "sherpa-onnx-"

    /** German, the default language of speaker A and of the source. */
    const val DEFAULT_MODEL_DIR = "${MODEL_DIR_PREFIX}de"

    /** Asset paths of the four model files of one folder. */
    data class ModelPaths(val encoder: String, val decoder: String, val joiner: String, val tokens: String)

    /**
     * Maps a language code to its asset folder, for example "fr" to "sherpa-onnx-fr". A language
     * without a folder fails later in validateAssets.
     */
    fun getModelDirForLanguage(language: String): String = MODEL_DIR_PREFIX + language.lowercase()

    /**
     * @throws ModelNotFoundException when the folder lacks one of the four files.
     */
    fun validateAssets(assetManager: AssetManager, modelDir: String): ModelPaths {
        val present = assetManager.list(modelDir)?.toSet().orEmpty()
        val names = listOf("encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt")
        names.firstOrNull { it !in present }?.let { throw ModelNotFoundException("$modelDir/$it fehlt in den Assets") }
        val (encoder, decoder, joiner, tokens) = names.map { "$modelDir/$it" }
        return ModelPaths(encoder, decoder, joiner, tokens)
    }
}
