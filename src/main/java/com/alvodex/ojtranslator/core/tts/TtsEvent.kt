/*
 * What TtsManager reports on TtsEngine.events about each utterance it queued: it started, it was
 * spoken to the end, or it failed with the platform's error code.
 */
package com.alvodex.ojtranslator.core.tts

sealed interface TtsEvent {
    val utteranceId: String

    data class Started(override val utteranceId: String) : TtsEvent

    data class Done(override val utteranceId: String) : TtsEvent

    data class Failed(override val utteranceId: String, val errorCode: Int) : TtsEvent
}
