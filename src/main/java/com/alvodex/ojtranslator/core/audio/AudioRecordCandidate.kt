/*
 * Describes one combination of sample rate, channels, source and device to try for recording, with
 * a readable description.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

internal data class AudioRecordCandidate(
    val sampleRate: Int,
    val channelMask: Int,
    val channelCount: Int,
    val audioSource: Int,
    val targetDevice: AudioDeviceInfo?,
    val description: String,
)
