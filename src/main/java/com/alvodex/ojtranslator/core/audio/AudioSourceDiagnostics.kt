/*
 * Level readings of one captured channel (left or right) for the diagnostics: a label naming the
 * channel, its peak level in dBFS and whether it carries signal. A channel that is not
 * capturing keeps the defaults, whose label is AudioCaptureDiagnostics.REASON_NOT_ACTIVE.
 */
package com.alvodex.ojtranslator.core.audio

data class AudioSourceDiagnostics(
    val label: String = AudioCaptureDiagnostics.REASON_NOT_ACTIVE,
    val peakDbfs: Float = AudioMath.MIN_DBFS,
    val signalDetected: Boolean = false,
)
