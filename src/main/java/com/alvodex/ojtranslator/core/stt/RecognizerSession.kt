/*
 * One streaming recognizer with its audio stream, as OfflineSttEngine drives it: accept samples,
 * decode while frames are ready, read the text, and reset at each endpoint. release frees it on
 * the caller's thread.
 */
package com.alvodex.ojtranslator.core.stt

interface RecognizerSession {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int)
    fun isReady(): Boolean
    fun decode()
    fun getText(): String
    fun isEndpoint(): Boolean
    fun reset()
    fun release()
}
