/*
 * Converts 16-bit PCM samples to floats and measures their loudness as RMS and as dBFS, with
 * MIN_DBFS as the floor for silence. The object keeps no state, and pcm16ToNormalizedFloats passes
 * its RMS into calculateDbfsFromRms.
 */
package com.alvodex.ojtranslator.core.audio

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

object AudioMath {
    const val MIN_DBFS = -100f

    private const val EPSILON = 0.000_01
    private const val MAX_PCM_16 = 32768f

    /**
     * Fills floatBuffer as a side effect and returns the level in dBFS, not the RMS.
     */
    fun pcm16ToNormalizedFloats(
        shortBuffer: ShortArray,
        floatBuffer: FloatArray,
        count: Int,
    ): Float {
        if (count <= 0) {
            return MIN_DBFS
        }

        var sumSquare = 0.0
        // Only the part of count that fits in both buffers is converted, so a count that is too
        // large does not index past either array.
        val processCount = minOf(count, shortBuffer.size, floatBuffer.size)
        for (index in 0 until processCount) {
            val normalized = shortBuffer[index] / MAX_PCM_16
            floatBuffer[index] = normalized
            sumSquare += normalized * normalized
        }

        val rms = sqrt(sumSquare / processCount).toFloat()
        return calculateDbfsFromRms(rms)
    }

    fun calculateRms(floatBuffer: FloatArray, count: Int): Float {
        if (count <= 0) {
            return 0f
        }

        var sumSquare = 0.0
        val processCount = minOf(count, floatBuffer.size)
        for (index in 0 until processCount) {
            val sample = floatBuffer[index]
            sumSquare += sample * sample
        }

        return sqrt(sumSquare / processCount).toFloat()
    }

    fun calculateDbfsFromRms(rms: Float): Float {
        if (rms <= 0f) {
            return MIN_DBFS
        }

        // Example: an rms of 0.5 gives 20·log10(0.5) ≈ -6.02 dBFS, and a full-scale 1.0 gives 0.
        val dbfs = (20.0 * log10(max(rms.toDouble(), EPSILON))).toFloat()
        return max(dbfs, MIN_DBFS)
    }
}
