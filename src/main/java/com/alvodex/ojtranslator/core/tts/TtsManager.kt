/*
 * The app's TtsEngine over the platform TextToSpeech, reached through a TtsClient built by
 * DefaultTtsClientFactory. state runs from Uninitialized through Initializing to Ready(locale) or
 * Error(message) as the engine reports its start. isSpeaking follows the utterance progress
 * callbacks: true from an utterance's start until it is done, fails or is stopped; the start, the
 * end and a failure are also sent on events. Whenever the language or the voice preference
 * changes, the voice is chosen again among the installed voices of that language, and
 * currentVoiceName reports the voice in use. The preferred output device is only kept, as
 * TextToSpeech has no routing call.
 */
package com.alvodex.ojtranslator.core.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class TtsManager(
    context: Context,
    clientFactory: TtsClientFactory = DefaultTtsClientFactory,
) : TtsEngine {
    private val tag = "TtsManager"

    private val _state = MutableStateFlow<TtsState>(TtsState.Uninitialized)
    override val state: StateFlow<TtsState> = _state.asStateFlow()

    private val _isSpeaking = MutableStateFlow(false)
    override val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    private val _voicePreference = MutableStateFlow(TtsVoicePreference.SYSTEM_DEFAULT)
    override val voicePreference: StateFlow<TtsVoicePreference> = _voicePreference.asStateFlow()

    private val _events = MutableSharedFlow<TtsEvent>(extraBufferCapacity = 16)
    override val events: SharedFlow<TtsEvent> = _events.asSharedFlow()

    private val _currentVoiceName = MutableStateFlow<String?>(null)
    override val currentVoiceName: StateFlow<String?> = _currentVoiceName.asStateFlow()

    /** The language last asked for; it is applied again once the engine is ready. */
    @Volatile
    private var locale: Locale = Locale.getDefault()

    /** Only kept: playback follows the system's media route. */
    @Volatile
    private var preferredOutputDevice: AudioDeviceInfo? = null

    private val utteranceCounter = AtomicLong()

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            _isSpeaking.value = true
            _events.tryEmit(TtsEvent.Started(utteranceId.orEmpty()))
        }

        override fun onDone(utteranceId: String?) {
            _isSpeaking.value = false
            _events.tryEmit(TtsEvent.Done(utteranceId.orEmpty()))
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            onError(utteranceId, TextToSpeech.ERROR)
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            _isSpeaking.value = false
            _events.tryEmit(TtsEvent.Failed(utteranceId.orEmpty(), errorCode))
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            _isSpeaking.value = false
        }
    }

    private val client: TtsClient

    init {
        _state.value = TtsState.Initializing
        client = clientFactory.create(context, TextToSpeech.OnInitListener { status -> onEngineInit(status) })
        client.setOnUtteranceProgressListener(progressListener)
        client.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
    }

    private fun onEngineInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            client.setLanguage(locale)
            applyVoicePreference(languageJustSet = true)
            _state.value = TtsState.Ready(locale)
        } else {
            Log.e(tag, "TextToSpeech initialisation failed with status $status")
            _state.value = TtsState.Error("Sprachausgabe konnte nicht gestartet werden (Status $status)")
        }
    }

    override fun speak(text: String, queueMode: Int): String {
        val utteranceId = "ojt-tts-${utteranceCounter.incrementAndGet()}"
        val result = client.speak(text, queueMode, null, utteranceId)
        // A refused utterance gets no progress callbacks, so it is reported as failed here.
        if (result != TextToSpeech.SUCCESS) {
            Log.w(tag, "TextToSpeech.speak refused utterance $utteranceId ($result)")
            _isSpeaking.value = false
            _events.tryEmit(TtsEvent.Failed(utteranceId, result))
        }
        return utteranceId
    }

    override fun stop() {
        client.stop()
        _isSpeaking.value = false
    }

    override fun setLanguage(locale: Locale): Boolean {
        this.locale = locale
        val result = client.setLanguage(locale)
        applyVoicePreference(languageJustSet = true)
        if (_state.value is TtsState.Ready) {
            _state.value = TtsState.Ready(locale)
        }
        // LANG_AVAILABLE and the country/variant matches are 0 and above; missing data and
        // unsupported languages are negative.
        return result >= TextToSpeech.LANG_AVAILABLE
    }

    override fun setSpeechRate(rate: Float) {
        client.setSpeechRate(rate)
    }

    override fun setPitch(pitch: Float) {
        client.setPitch(pitch)
    }

    override fun setVoicePreference(preference: TtsVoicePreference) {
        _voicePreference.value = preference
        applyVoicePreference(languageJustSet = false)
    }

    override fun setPreferredOutputDevice(deviceInfo: AudioDeviceInfo?) {
        preferredOutputDevice = deviceInfo
    }

    /**
     * Chooses among the installed voices of the current language by their own attributes.
     * SYSTEM_DEFAULT keeps the voice the engine sets for the language, restoring it through
     * setLanguage when another preference had replaced it.
     */
    private fun applyVoicePreference(languageJustSet: Boolean) {
        val candidates = client.getVoices().orEmpty().filter { voice ->
            voice.locale?.language == locale.language &&
                voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
        }
        val chosen: Voice? = when (_voicePreference.value) {
            TtsVoicePreference.SYSTEM_DEFAULT -> {
                val default = client.getDefaultVoice()?.takeIf { it.locale?.language == locale.language }
                if (default == null && !languageJustSet) client.setLanguage(locale)
                default
            }
            TtsVoicePreference.HIGH_QUALITY -> candidates.maxByOrNull { it.quality }
            TtsVoicePreference.LOW_LATENCY -> candidates.minByOrNull { it.latency }
            TtsVoicePreference.OFFLINE -> candidates.filter { !it.isNetworkConnectionRequired }.maxByOrNull { it.quality }
        }
        if (chosen != null && chosen != client.getVoice()) {
            client.setVoice(chosen)
        }
        _currentVoiceName.value = client.getVoice()?.name
    }

    override fun shutdown() {
        client.stop()
        client.shutdown()
        _isSpeaking.value = false
        _currentVoiceName.value = null
        _state.value = TtsState.Uninitialized
    }
}
