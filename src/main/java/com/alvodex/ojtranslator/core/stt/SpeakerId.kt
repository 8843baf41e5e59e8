/*
 * The two speakers of the conversation mode: A on the left channel, B on the right.
 */
package com.alvodex.ojtranslator.core.stt

enum class SpeakerId { SPEAKER_A, SPEAKER_B }
