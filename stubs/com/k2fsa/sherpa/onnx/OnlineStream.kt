/*
 * Stand-in for a sherpa-onnx audio stream, holding the decoder of the stand-in's plain code. Each
 * character is a steady run of samples, CHAR_SECONDS long, at the level LEVEL_STEP / 32768 times
 * the character's index in the tokens file (index 0 is never a character); silence (level 0)
 * lies between words and between utterances. Levels are rounded to the nearest step and runs too
 * short to be a character, such as the edges a resampling filter smooths, are skipped, so the
 * code survives float conversion and down-sampling. A run of n character lengths gives n equal
 * characters, and a silence between characters gives a space.
 */
package com.k2fsa.sherpa.onnx

import kotlin.math.abs
import kotlin.math.roundToInt

class OnlineStream internal constructor(private val tokens: List<String>) {
    private var pending = FloatArray(0)
    private var sampleRate = 16000
    private val text = StringBuilder()
    private var spaceDue = false
    /** Level and length in samples of the run still open at the end of the decoded audio. */
    private var runLevel = 0
    private var runLength = 0
    private var utteranceSamples = 0L

    @Synchronized
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        pending += samples
    }

    @Synchronized
    internal fun hasPending() = pending.isNotEmpty()

    @Synchronized
    internal fun decodePending() {
        for (sample in pending) {
            val level = (abs(sample) * 32768f / LEVEL_STEP).roundToInt()
            if (level != runLevel) {
                closeRun()
                runLevel = level
                runLength = 0
            }
            runLength++
            utteranceSamples++
        }
        pending = FloatArray(0)
    }

    private fun closeRun() {
        val charLength = sampleRate * CHAR_SECONDS
        if (runLength < charLength / 4) return
        if (runLevel == 0) {
            spaceDue = text.isNotEmpty()
            return
        }
        val token = tokens.getOrNull(runLevel) ?: return
        if (spaceDue) text.append(' ')
        spaceDue = false
        repeat(maxOf(1, (runLength / charLength).roundToInt())) { text.append(token) }
    }

    @Synchronized
    internal fun text() = text.toString()

    @Synchronized
    internal fun heardSpeech() = text.isNotEmpty() || (runLevel != 0 && runLength >= sampleRate * CHAR_SECONDS / 4)

    @Synchronized
    internal fun trailingSilenceSeconds() = if (runLevel == 0) runLength.toFloat() / sampleRate else 0f

    @Synchronized
    internal fun utteranceSeconds() = utteranceSamples.toFloat() / sampleRate

    /** Starts a new utterance; a character run still open is kept for it. */
    @Synchronized
    internal fun resetUtterance() {
        text.setLength(0)
        spaceDue = false
        utteranceSamples = 0
        if (runLevel == 0) runLength = 0
    }

    fun release() {}

    companion object {
        /** Level step in 16-bit PCM units between neighbouring token indices. */
        const val LEVEL_STEP = 256
        const val CHAR_SECONDS = 0.1f
    }
}
