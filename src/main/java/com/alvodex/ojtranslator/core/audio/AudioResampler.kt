/*
 * Converts 48 kHz 16-bit PCM, either mono or interleaved stereo, into 16 kHz float samples in [-1,
 * 1] and reports each block's level in dBFS. Each downsampling path takes every third input frame
 * and smooths it with its two neighbours using weights 1/4, 1/2, 1/4. It then divides the result by
 * 32768, clamps it and adds its square to a running sum, which calculateDbfs turns into decibels
 * via the RMS. Callers own the output arrays, and each method writes only as many samples as it
 * returns. No state is kept between calls.
 */
package com.alvodex.ojtranslator.core.audio

import kotlin.math.log10
import kotlin.math.sqrt

object AudioResampler {
    const val NATIVE_USB_SAMPLE_RATE = 48000
    const val TARGET_STT_SAMPLE_RATE = 16000
    /**
     * Equals 48000 / 16000; every routine steps by this factor rather than by the two rate
     * constants.
     */
    const val DECIMATION_FACTOR = 3

    /**
     * Floor level returned for empty blocks and silence.
     */
    const val MIN_DBFS = -100f
    private const val MAX_PCM_16 = 32768.0f
    /**
     * Lower bound on RMS before the logarithm: 20 * log10(1e-5) = -100, which matches MIN_DBFS.
     */
    private const val EPSILON = 1e-5

    /**
     * Fast integer stereo-to-mono conversion with Active Channel Override.
     * Evaluates signal strength across L/R and keeps only the active channel when the other one is nearly silent.
     */
    fun stereoToMono(
        stereoInput: ShortArray,
        stereoCount: Int,
        monoOutput: ShortArray
    ): Int {
        // An odd stereoCount drops the lone trailing sample, and the output size caps the work:
        // for stereoCount 7 and an output of size 10, three frames are written.
        val frameCount = minOf(stereoCount / 2, monoOutput.size)
        for (i in 0 until frameCount) {
            val left = stereoInput[i * 2].toInt()
            val right = stereoInput[i * 2 + 1].toInt()
            
            val absL = kotlin.math.abs(left)
            val absR = kotlin.math.abs(right)
            
            // With left 2000 and right 300, left is kept (2000 > 1200 and 300 < 400). With right
            // 600 the right channel is not near silence, so the result is the average, 1300.
            val mixed = when {
                // Left channel dominant, right channel nearly silent
                absL > absR * 4 && absR < 400 -> left
                // Right channel dominant, left channel nearly silent
                absR > absL * 4 && absL < 400 -> right
                // Both channels active: average them
                else -> (left + right) / 2
            }
            monoOutput[i] = mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return frameCount
    }

    /**
     * Integer decimation filter converting 48 kHz mono down to 16 kHz mono floats.
     * Uses a 3-tap smoothing filter [1, 2, 1] / 4 to suppress aliased signal elements.
     */
    fun downsample48kMonoTo16kFloats(
        input48k: ShortArray,
        count48k: Int,
        output16k: FloatArray
    ): Pair<Int, Float> {
        // With count48k 480 this gives 160 outputs; the 1 or 2 samples past the last multiple of 3
        // are ignored and not carried into the next call.
        val outCount = minOf(count48k / DECIMATION_FACTOR, output16k.size)
        // Fewer than three input samples yields no output, which also keeps the RMS from dividing
        // by zero.
        if (outCount <= 0) return 0 to MIN_DBFS

        var sumSquare = 0.0

        for (i in 0 until outCount) {
            // Output i uses inputs 3i, 3i+1 and 3i+2, so output 0 reads 0..2 and output 1 reads
            // 3..5; each input feeds exactly one output.
            val center = i * DECIMATION_FACTOR + 1
            val leftIdx = (center - 1).coerceAtLeast(0)
            val rightIdx = (center + 1).coerceAtMost(count48k - 1)

            val s0 = input48k[leftIdx].toFloat()
            val s1 = input48k[center].toFloat()
            val s2 = input48k[rightIdx].toFloat()

            // For example, taps 1000, 2000, 1000 give 1500 / 32768 ≈ 0.0458.
            val filtered = (s0 * 0.25f + s1 * 0.5f + s2 * 0.25f) / MAX_PCM_16
            val clamped = filtered.coerceIn(-1.0f, 1.0f)
            output16k[i] = clamped
            sumSquare += (clamped * clamped).toDouble()
        }

        // A constant full-scale block gives an RMS of 1.0, which is 0 dBFS.
        val rms = sqrt(sumSquare / outCount)
        val dbfs = calculateDbfs(rms)
        return outCount to dbfs
    }

    /**
     * Combines conversion, filtering, and level measurement for stereo interleaved streams in a single pass.
     * Uses Active Channel Override when mixing each frame.
     */
    fun processStereo48kToMono16k(
        stereo48k: ShortArray,
        stereoCount: Int,
        output16k: FloatArray
    ): Pair<Int, Float> {
        // Frames are counted in sample pairs, so an odd trailing sample is ignored.
        val totalFrames = stereoCount / 2
        val outCount = minOf(totalFrames / DECIMATION_FACTOR, output16k.size)
        if (outCount <= 0) return 0 to MIN_DBFS

        var sumSquare = 0.0

        for (i in 0 until outCount) {
            val centerFrame = i * DECIMATION_FACTOR + 1
            val leftFrame = (centerFrame - 1).coerceAtLeast(0)
            val rightFrame = (centerFrame + 1).coerceAtMost(totalFrames - 1)

            // Each tap is mixed on its own before filtering, so neighbouring frames may keep
            // different channels.
            val m0 = mixStereoFrame(stereo48k, leftFrame)
            val m1 = mixStereoFrame(stereo48k, centerFrame)
            val m2 = mixStereoFrame(stereo48k, rightFrame)

            val filtered = (m0 * 0.25f + m1 * 0.5f + m2 * 0.25f) / MAX_PCM_16
            val clamped = filtered.coerceIn(-1.0f, 1.0f)
            output16k[i] = clamped
            sumSquare += (clamped * clamped).toDouble()
        }

        val rms = sqrt(sumSquare / outCount)
        val dbfs = calculateDbfs(rms)
        return outCount to dbfs
    }

    /**
     * Extracts ONLY the requested stereo channel (0 for LEFT, any other value for RIGHT) decimated to 16kHz for STT inference.
     */
    fun extractAndDownsampleChannel(
        stereo48k: ShortArray,
        stereoCount: Int,
        channelIndex: Int, // 0 = LEFT, otherwise RIGHT
        output16k: FloatArray
    ): Pair<Int, Float> {
        val totalFrames = stereoCount / 2
        val outCount = minOf(totalFrames / DECIMATION_FACTOR, output16k.size)
        if (outCount <= 0) return 0 to MIN_DBFS

        // Any nonzero index, negative values included, selects the right channel.
        val channelOffset = if (channelIndex == 0) 0 else 1
        var sumSquare = 0.0

        for (i in 0 until outCount) {
            val centerFrame = i * DECIMATION_FACTOR + 1
            val leftFrame = (centerFrame - 1).coerceAtLeast(0)
            val rightFrame = (centerFrame + 1).coerceAtMost(totalFrames - 1)

            // The sample for frame f sits at index 2f plus the channel offset in the interleaved
            // buffer.
            val s0 = stereo48k[leftFrame * 2 + channelOffset].toFloat()
            val s1 = stereo48k[centerFrame * 2 + channelOffset].toFloat()
            val s2 = stereo48k[rightFrame * 2 + channelOffset].toFloat()

            val filtered = (s0 * 0.25f + s1 * 0.5f + s2 * 0.25f) / MAX_PCM_16
            val clamped = filtered.coerceIn(-1.0f, 1.0f)
            output16k[i] = clamped
            sumSquare += (clamped * clamped).toDouble()
        }

        val rms = sqrt(sumSquare / outCount)
        val dbfs = calculateDbfs(rms)
        return outCount to dbfs
    }

    // Mixes one interleaved stereo frame to mono, keeping only the active channel if the other is nearly silent
    private fun mixStereoFrame(buffer: ShortArray, frameIndex: Int): Float {
        val l = buffer[frameIndex * 2].toInt()
        val r = buffer[frameIndex * 2 + 1].toInt()
        val absL = kotlin.math.abs(l)
        val absR = kotlin.math.abs(r)
        // The average is taken in float, so l = 1 and r = 2 give 1.5, whereas the integer average
        // in stereoToMono gives 1.
        return when {
            absL > absR * 4 && absR < 400 -> l.toFloat()
            absR > absL * 4 && absL < 400 -> r.toFloat()
            else -> (l + r) * 0.5f
        }
    }

    /**
     * Maps RMS to decibels, clamped at MIN_DBFS: 1.0 gives 0, 0.5 gives about -6.02, and zero or
     * negative gives -100.
     */
    fun calculateDbfs(rms: Double): Float {
        if (rms <= 0.0) return MIN_DBFS
        val db = 20.0 * log10(rms.coerceAtLeast(EPSILON))
        return db.toFloat().coerceAtLeast(MIN_DBFS)
    }
}
