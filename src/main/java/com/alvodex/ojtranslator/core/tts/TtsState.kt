package com.alvodex.ojtranslator.core.tts

import java.util.Locale

/**
 * Represents the state of the TextToSpeech engine.
 */
sealed interface TtsState {
    /** TTS engine has not been initialized yet */
    data object Uninitialized : TtsState

    /** TTS engine is currently initializing */
    data object Initializing : TtsState

    /** TTS engine is ready to use */
    data class Ready(val locale: Locale) : TtsState

    /** TTS engine encountered an error */
    data class Error(val message: String) : TtsState
}
