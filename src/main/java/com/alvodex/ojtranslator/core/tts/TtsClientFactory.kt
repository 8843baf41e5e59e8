/*
 * Builds the TtsClient that TtsManager speaks through. The listener hears when the engine has
 * finished starting.
 */
package com.alvodex.ojtranslator.core.tts

import android.content.Context
import android.speech.tts.TextToSpeech

interface TtsClientFactory {
    fun create(context: Context, listener: TextToSpeech.OnInitListener): TtsClient
}
