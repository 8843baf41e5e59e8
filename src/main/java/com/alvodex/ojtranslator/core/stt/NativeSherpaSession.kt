/*
 * RecognizerSession backed by sherpa-onnx: one OnlineRecognizer built from the asset model and
 * the one OnlineStream it decodes.
 */
package com.alvodex.ojtranslator.core.stt

import android.content.res.AssetManager
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig

class NativeSherpaSession(assetManager: AssetManager, config: OnlineRecognizerConfig) : RecognizerSession {
    private val recognizer = OnlineRecognizer(assetManager, config)
    private val stream = recognizer.createStream()

    override fun acceptWaveform(samples: FloatArray, sampleRate: Int) = stream.acceptWaveform(samples, sampleRate)

    override fun isReady() = recognizer.isReady(stream)

    override fun decode() = recognizer.decode(stream)

    override fun getText() = recognizer.getResult(stream).text

    override fun isEndpoint() = recognizer.isEndpoint(stream)

    override fun reset() = recognizer.reset(stream)

    /** The stream goes first, as it belongs to the recognizer. */
    override fun release() {
        stream.release()
        recognizer.release()
    }
}
