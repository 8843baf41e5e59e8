/*
 * Adapts a platform TextToSpeech instance to the TtsClient interface, so the rest of the code
 * depends on TtsClient rather than on the platform class. Most methods pass straight through and
 * return the platform status code unchanged. The voice queries and setVoice instead catch any
 * exception and return null or TextToSpeech.ERROR, so callers must check those values rather than
 * expect exceptions.
 */
package com.alvodex.ojtranslator.core.tts

import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale

class AndroidTtsClient(private val tts: TextToSpeech) : TtsClient {
    
    override fun setAudioAttributes(audioAttributes: AudioAttributes): Int {
        return tts.setAudioAttributes(audioAttributes)
    }

    override fun setOnUtteranceProgressListener(listener: UtteranceProgressListener): Int {
        return tts.setOnUtteranceProgressListener(listener)
    }

    override fun setLanguage(locale: Locale): Int {
        return tts.setLanguage(locale)
    }

    override fun setSpeechRate(rate: Float): Int {
        return tts.setSpeechRate(rate)
    }

    override fun setPitch(pitch: Float): Int {
        return tts.setPitch(pitch)
    }

    /**
     * A null result covers both an engine that reports no voices and a query that threw, so
     * callers cannot tell the two apart.
     */
    override fun getVoices(): Set<Voice>? {
        return try {
            tts.voices
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any exception is reported as TextToSpeech.ERROR, the same code a rejected voice produces, so
     * callers handle both cases the same way.
     */
    override fun setVoice(voice: Voice): Int {
        return try {
            tts.setVoice(voice)
        } catch (e: Exception) {
            TextToSpeech.ERROR
        }
    }

    override fun getVoice(): Voice? {
        return try {
            tts.voice
        } catch (e: Exception) {
            null
        }
    }

    override fun getDefaultVoice(): Voice? {
        return try {
            tts.defaultVoice
        } catch (e: Exception) {
            null
        }
    }

    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String): Int {
        return tts.speak(text, queueMode, params, utteranceId)
    }

    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        return tts.synthesizeToFile(text, params, file, utteranceId)
    }

    override fun stop(): Int {
        return tts.stop()
    }

    /**
     * After shutdown the wrapped engine's resources are released, so no other method of this
     * client should be called.
     */
    override fun shutdown() {
        tts.shutdown()
    }
}
