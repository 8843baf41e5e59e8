/*
 * Defines the contract for a speech engine that callers drive by commands while observing
 * readiness through state, playback through isSpeaking and one-off notifications through events.
 * Voice choice has a global preference and an optional per-language one. The default per-language
 * getter returns the global value and the default setter ignores writes, so an implementation that
 * overrides neither behaves as if only one preference exists. speakInLanguage is the only composed
 * operation, and it fixes the order language, then voice preference, then speech. shutdown is
 * meant to be the last call on an engine.
 */
package com.alvodex.ojtranslator.core.tts

import android.media.AudioDeviceInfo
import java.util.Locale
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A wrapper around the Android TextToSpeech engine.
 * 
 * ## Usage Example
 * ```kotlin
 * class MyViewModel(private val ttsEngine: TtsEngine) : ViewModel() {
 *     
 *     val isSpeaking = ttsEngine.isSpeaking
 *     val state = ttsEngine.state
 *     
 *     fun speak(text: String) {
 *         ttsEngine.speak(text)
 *     }
 *     
 *     fun changeLanguage(locale: Locale) {
 *         ttsEngine.setLanguage(locale)
 *     }
 *     
 *     fun stopSpeaking() {
 *         ttsEngine.stop()
 *     }
 * }
 * ```
 * 
 * ## State Management
 * The [state] StateFlow provides the current TTS engine state:
 * - [TtsState.Uninitialized]: Engine not yet created
 * - [TtsState.Initializing]: Engine is starting up
 * - [TtsState.Ready]: Engine ready to speak
 * - [TtsState.Error]: An error occurred
 * 
 * ## Speaking State
 * The [isSpeaking] StateFlow indicates whether the engine is currently
 * vocalizing text.
 */
interface TtsEngine {

    /**
     * The current state of the TTS engine.
     */
    val state: StateFlow<TtsState>

    /**
     * Whether the engine is currently speaking.
     */
    val isSpeaking: StateFlow<Boolean>

    /**
     * Converts text to speech.
     * 
     * @param text The text to speak
     * @param queueMode Speech queue behavior ([android.speech.tts.TextToSpeech.QUEUE_FLUSH] or 
     *                  [android.speech.tts.TextToSpeech.QUEUE_ADD])
     */
    fun speak(text: String, queueMode: Int = android.speech.tts.TextToSpeech.QUEUE_FLUSH): String

    /**
     * Stops any current speech.
     */
    fun stop()

    /**
     * Sets the language for speech synthesis.
     * 
     * @param locale The locale to use for TTS
     */
    fun setLanguage(locale: java.util.Locale): Boolean

    /**
     * Sets the speech rate.
     * 
     * @param rate The speech rate (1.0 = normal, 0.5 = half speed, 2.0 = double speed)
     */
    fun setSpeechRate(rate: Float)

    /**
     * Sets the pitch of the voice.
     * 
     * @param pitch The pitch value (1.0 = normal)
     */
    fun setPitch(pitch: Float)

    /**
     * The current voice preference.
     */
    val voicePreference: StateFlow<TtsVoicePreference>

    /**
     * Sets the voice preference.
     *
     * @param preference The preferred voice type
     */
    fun setVoicePreference(preference: TtsVoicePreference)

    /**
     * Get the voice preference for a specific language.
     * By default this returns the global voice preference.
     */
    fun getVoicePreferenceForLanguage(language: String): TtsVoicePreference =
        voicePreference.value

    /**
     * Set a per-language voice preference. Does nothing by default.
     */
    fun setVoicePreferenceForLanguage(language: String, preference: TtsVoicePreference) {}

    /**
     * Sets the preferred audio output device for TTS playback.
     *
     * @param deviceInfo The preferred audio device, or null
     */
    fun setPreferredOutputDevice(deviceInfo: AudioDeviceInfo?)

    /**
     * TTS events.
     */
    val events: SharedFlow<TtsEvent>

    /**
     * Name of the voice currently set, or null while the engine reports none.
     */
    val currentVoiceName: StateFlow<String?>

    /**
     * Speaks text in a specific language with optional temporary voice override.
     *
     * Sets the language, applies the given voice preference (or the one stored
     * for the language if none is given) and then speaks the text.
     *
     * @param text The text to speak
     * @param locale The language to speak in
     * @param preference Optional temporary voice preference for this utterance
     * @param queueMode Speech queue behavior
     */
    fun speakInLanguage(
        text: String,
        locale: java.util.Locale,
        preference: TtsVoicePreference? = null,
        queueMode: Int = android.speech.tts.TextToSpeech.QUEUE_FLUSH
    ): String {
        // The language is set first, before the preference is applied and the text is queued. Its
        // Boolean result is not checked, so a failed switch does not stop the text from being
        // spoken.
        setLanguage(locale)
        // An explicit preference wins. Otherwise the stored preference is looked up by language
        // code only. For example, Locale("de", "CH") looks up "de", so regional variants share one
        // entry.
        val prefToUse = preference ?: getVoicePreferenceForLanguage(locale.language)
        // The chosen preference goes through the same setter that changes voicePreference. An
        // explicit one holds only for this utterance: the earlier preference is set again once
        // the text is queued, as the voice is taken when speak is called.
        val previousPreference = voicePreference.value
        setVoicePreference(prefToUse)
        // queueMode is passed through, so the default QUEUE_FLUSH drops speech that is still
        // queued. The String returned by speak is returned unchanged.
        return speak(text, queueMode).also { if (preference != null) setVoicePreference(previousPreference) }
    }

    /**
     * Releases TTS resources.
     * 
     * Call this when the TTS engine is no longer needed to free memory.
     */
    fun shutdown()
}
