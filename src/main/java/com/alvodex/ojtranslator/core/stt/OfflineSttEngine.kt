/*
 * Runs streaming speech recognition with a transducer model read from app assets, doing its work
 * on the given dispatcher. initialize builds the recognizer configuration and opens a
 * RecognizerSession, taken from the injected provider when one is given. feedAudio then pushes 16
 * kHz samples and decodes every ready frame. It publishes partial text when it changes and the
 * finished utterance at each endpoint. setLanguage swaps model directories by releasing and
 * reinitializing, and after release feedAudio does nothing until initialize runs again.
 */
package com.alvodex.ojtranslator.core.stt

import android.content.res.AssetManager
import android.util.Log
import com.alvodex.ojtranslator.core.audio.AudioResampler
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class OfflineSttEngine(
    private val assetManager: AssetManager,
    private val modelDir: String = ModelAssetLoader.DEFAULT_MODEL_DIR,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val sessionProvider: ((AssetManager, OnlineRecognizerConfig) -> RecognizerSession)? = null
) : SttEngine {

    private val tag = "OfflineSttEngine"
    /**
     * Null before initialize and after release; feedAudio returns early while it is null.
     */
    private var session: RecognizerSession? = null

    /**
     * There is no replay, so text emitted while nobody collects is lost; the 16-slot buffer keeps
     * emit from suspending on slow collectors until it fills.
     */
    private val _interimTranscript = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val interimTranscript: SharedFlow<String> = _interimTranscript.asSharedFlow()

    private val _finalTranscript = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val finalTranscript: SharedFlow<String> = _finalTranscript.asSharedFlow()

    /**
     * Starts as modelDir and is changed only by setLanguage; initialize always reads this field.
     */
    private var activeModelDir: String = modelDir
    /**
     * Stops repeated interim emissions when a decode pass leaves the text unchanged; cleared
     * whenever the session is reset or released.
     */
    private var lastEmittedInterim = ""
    /**
     * Held while feedAudio decodes and while setLanguage swaps the session, so a session is never
     * released in the middle of a decode on another thread.
     */
    private val sessionLock = Mutex()

    override suspend fun setLanguage(language: String) {
        val targetDir = ModelAssetLoader.getModelDirForLanguage(language)
        // When the language maps to the current directory, nothing reloads, so the session and its
        // partial text stay as they are.
        if (targetDir != activeModelDir) {
            Log.i(tag, "Switching STT model from $activeModelDir to $targetDir for language '$language'")
            activeModelDir = targetDir
            // The old session is released before the new model loads; if initialize throws,
            // session stays null while activeModelDir already names the new directory.
            sessionLock.withLock {
                release()
                initialize()
            }
        }
    }

    override suspend fun initialize() = withContext(dispatcher) {
        try {
            val paths = ModelAssetLoader.validateAssets(assetManager, activeModelDir)

            // Must match the sample rate that feedAudio passes to acceptWaveform.
            val featConfig = FeatureConfig(sampleRate = AudioResampler.TARGET_STT_SAMPLE_RATE, featureDim = 80)

            val transducerConfig = OnlineTransducerModelConfig(
                encoder = paths.encoder,
                decoder = paths.decoder,
                joiner = paths.joiner
            )

            val modelConfig = OnlineModelConfig().apply {
                this.transducer = transducerConfig
                this.tokens = paths.tokens
                this.numThreads = 2
                this.provider = "cpu"
            }

            // Values are in seconds: an endpoint comes after 2.4 s of trailing silence, after 1.2
            // s once non-silence was heard, or at 20 s of utterance regardless.
            val endpointConfig = EndpointConfig(
                rule1 = EndpointRule(mustContainNonSilence = false, minTrailingSilence = 2.4f, minUtteranceLength = 0.0f),
                rule2 = EndpointRule(mustContainNonSilence = true, minTrailingSilence = 1.2f, minUtteranceLength = 0.0f),
                rule3 = EndpointRule(mustContainNonSilence = false, minTrailingSilence = 0.0f, minUtteranceLength = 20.0f)
            )

            val config = OnlineRecognizerConfig().apply {
                this.featConfig = featConfig
                this.modelConfig = modelConfig
                this.endpointConfig = endpointConfig
                this.enableEndpoint = true
            }

            // The injected provider takes precedence; otherwise a native sherpa-onnx session is
            // built. A session from an earlier initialize is released once the new one exists.
            val newSession = sessionProvider?.invoke(assetManager, config) ?: NativeSherpaSession(assetManager, config)
            session?.release()
            session = newSession
        } catch (e: ModelNotFoundException) {
            Log.e(tag, "Sherpa-ONNX model files not found in assets ($activeModelDir): ${e.message}")
            throw e
        } catch (e: Exception) {
            Log.e(tag, "Failed to initialize OfflineSttEngine", e)
            throw e
        }
    }

    override suspend fun feedAudio(samples: FloatArray): Unit = sessionLock.withLock { withContext(dispatcher) {
        val currentSession = session ?: return@withContext

        try {
            currentSession.acceptWaveform(samples, AudioResampler.TARGET_STT_SAMPLE_RATE)

            // Drains all buffered frames so getText covers every sample fed so far.
            while (currentSession.isReady()) {
                currentSession.decode()
            }

            val resultText = currentSession.getText().trim()
            // Example: passes yielding "hello", "hello", "hello world" emit only "hello" then
            // "hello world"; blank text is never emitted.
            if (resultText.isNotEmpty() && resultText != lastEmittedInterim) {
                lastEmittedInterim = resultText
                _interimTranscript.emit(resultText)
            }

            // At an endpoint the text goes to finalTranscript, and the reset starts the next
            // utterance empty; an endpoint with blank text only resets.
            if (currentSession.isEndpoint()) {
                if (resultText.isNotEmpty()) {
                    Log.d(tag, "Endpoint detected. Final transcript emitted: '$resultText'")
                    _finalTranscript.emit(resultText)
                }
                currentSession.reset()
                lastEmittedInterim = ""
            }
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so feedAudio does not fail its caller, and that
            // chunk's output is lost.
            Log.e(tag, "Inference error in Sherpa-ONNX streaming loop", e)
        }
    } }

    override suspend fun resetStream() = withContext(dispatcher) {
        session?.reset()
        lastEmittedInterim = ""
    }

    /**
     * Unlike the other methods this runs on the caller's thread; calling it again with no session
     * only clears the interim text.
     */
    override fun release() {
        session?.release()
        session = null
        lastEmittedInterim = ""
    }
}
