/*
 * Streaming speech-recognition contract: initialize, feed audio chunks, then collect interim and
 * final text from two flows; setLanguage does nothing by default.
 */
package com.alvodex.ojtranslator.core.stt

import kotlinx.coroutines.flow.SharedFlow

interface SttEngine {
    val interimTranscript: SharedFlow<String>
    val finalTranscript: SharedFlow<String>
    suspend fun initialize()
    suspend fun feedAudio(samples: FloatArray)
    suspend fun resetStream()
    fun release()

    suspend fun setLanguage(language: String) {}
}
