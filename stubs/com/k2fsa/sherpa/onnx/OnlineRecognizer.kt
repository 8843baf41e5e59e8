/*
 * Stand-in for the sherpa-onnx streaming recognizer (the registries serve no sherpa-onnx). No
 * speech model can be had, so it cannot hear words: it reads the model's tokens file and decodes
 * text that the audio carries in a plain code (see OnlineStream), and it ends an utterance by the
 * endpoint rules of its configuration.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

class OnlineRecognizerResult(val text: String)

class OnlineRecognizer(
    assetManager: AssetManager? = null,
    val config: OnlineRecognizerConfig
) {
    /** One token per line; a token's level in the coded audio is its line index. */
    private val tokens: List<String> = config.modelConfig.tokens.let { path ->
        (assetManager?.open(path) ?: File(path).inputStream()).bufferedReader(Charsets.UTF_8).use { it.readLines() }
    }

    fun createStream(): OnlineStream = OnlineStream(tokens)

    /** True while the stream holds samples that decode has not read yet. */
    fun isReady(stream: OnlineStream): Boolean = stream.hasPending()

    fun decode(stream: OnlineStream) = stream.decodePending()

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult(stream.text())

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val e = config.endpointConfig
        return listOf(e.rule1, e.rule2, e.rule3).any { rule ->
            (!rule.mustContainNonSilence || stream.heardSpeech()) &&
                stream.trailingSilenceSeconds() >= rule.minTrailingSilence &&
                stream.utteranceSeconds() >= rule.minUtteranceLength
        }
    }

    fun reset(stream: OnlineStream) = stream.resetUtterance()

    fun release() {}
}
