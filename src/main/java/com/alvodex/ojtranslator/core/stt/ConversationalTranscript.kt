/*
 * One transcript of the conversation mode: who spoke, the trimmed text, that speaker's language
 * code at the time, and whether the utterance is finished or still interim.
 */
package com.alvodex.ojtranslator.core.stt

data class ConversationalTranscript(
    val speaker: SpeakerId,
    val text: String,
    val language: String,
    val isFinal: Boolean
)
