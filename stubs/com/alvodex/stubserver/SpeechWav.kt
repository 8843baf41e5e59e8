/*
 * Stand-in helper, no part of the app: writes sentences as 16-bit PCM WAV files in the plain code
 * that the sherpa-onnx stand-in (com.k2fsa.sherpa.onnx.OnlineStream) decodes. Each character is a
 * 100 ms run at its token index times LEVEL_STEP, a space is 300 ms of silence, and each sentence
 * is followed by UTTERANCE_PAUSE seconds of silence, which ends the utterance; an empty sentence
 * adds only that pause.
 */
package com.alvodex.stubserver

import com.k2fsa.sherpa.onnx.OnlineStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object SpeechWav {
    /** The tokens file whose line indices give the levels; every language folder holds the same. */
    var tokensFile = File("src/main/assets/sherpa-onnx-de/tokens.txt")
    const val UTTERANCE_PAUSE = 2.0

    /** 16 kHz mono, the sentences one after another. */
    fun writeMono(file: File, vararg sentences: String) =
        write(file, 16000, 1, sentences.map { 0 to it })

    /**
     * 48 kHz stereo; each turn is (channel, sentence), channel 0 the left (speaker A) and 1 the
     * right (speaker B), and the other channel is silent meanwhile.
     */
    fun writeStereo(file: File, vararg turns: Pair<Int, String>) =
        write(file, 48000, 2, turns.toList())

    /** Interleaved samples of the turns, after a 0.5 s lead-in of silence. */
    fun pcm(sampleRate: Int, channels: Int, turns: List<Pair<Int, String>>): ShortArray {
        val tokens = tokensFile.readLines(Charsets.UTF_8)
        val levels = ArrayList<Pair<Int, Int>>() // (channel, level) per 100 ms
        repeat(5) { levels += 0 to 0 }
        for ((channel, sentence) in turns) {
            for (c in sentence) {
                if (c == ' ') repeat(3) { levels += 0 to 0 }
                else {
                    val index = tokens.indexOf(c.toString())
                    require(index > 0) { "No token for '$c'" }
                    levels += channel to index * OnlineStream.LEVEL_STEP
                }
            }
            repeat((UTTERANCE_PAUSE * 10).toInt()) { levels += 0 to 0 }
        }
        val frames = sampleRate / 10
        val out = ShortArray(levels.size * frames * channels)
        levels.forEachIndexed { i, (channel, level) ->
            for (f in 0 until frames) out[(i * frames + f) * channels + channel] = level.toShort()
        }
        return out
    }

    fun write(file: File, sampleRate: Int, channels: Int, turns: List<Pair<Int, String>>) {
        val samples = pcm(sampleRate, channels, turns)
        val buf = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
        buf.putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
        buf.putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        buf.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { buf.putShort(it) }
        file.writeBytes(buf.array())
    }
}
