/*
 * Creates a platform TextToSpeech on the application context, reporting initialization through the
 * listener, and wraps it in AndroidTtsClient.
 */
package com.alvodex.ojtranslator.core.tts

import android.content.Context
import android.speech.tts.TextToSpeech

object DefaultTtsClientFactory : TtsClientFactory {
    override fun create(context: Context, listener: TextToSpeech.OnInitListener): TtsClient {
        val tts = TextToSpeech(context.applicationContext, listener)
        return AndroidTtsClient(tts)
    }
}
