/*
 * The parts of the platform TextToSpeech that TtsManager uses, so it can run over any client.
 * Methods that return Int give the platform's status codes (TextToSpeech.SUCCESS, ERROR, or a
 * LANG_* value for setLanguage).
 */
package com.alvodex.ojtranslator.core.tts

import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale

interface TtsClient {
    fun setAudioAttributes(audioAttributes: AudioAttributes): Int
    fun setOnUtteranceProgressListener(listener: UtteranceProgressListener): Int
    fun setLanguage(locale: Locale): Int
    fun setSpeechRate(rate: Float): Int
    fun setPitch(pitch: Float): Int
    fun getVoices(): Set<Voice>?
    fun setVoice(voice: Voice): Int
    fun getVoice(): Voice?
    fun getDefaultVoice(): Voice?
    fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String): Int
    fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int
    fun stop(): Int
    fun shutdown()
}
