/*
 * Snapshot of the running capture for the diagnostics panel: the sample rate and channel count of
 * the AudioRecord candidate in use and its description, a status text, the device name, the mono
 * level and signal flag, and the readings of the left and right channel. Every field has a default,
 * so the idle value is built with no arguments.
 */
package com.alvodex.ojtranslator.core.audio

data class AudioCaptureDiagnostics(
    val activeSampleRate: Int = 0,
    val activeChannels: Int = 0,
    val status: String = "Inaktiv",
    val deviceName: String = "",
    val isSignalDetected: Boolean = false,
    val dbfs: Float = AudioMath.MIN_DBFS,
    val activeCandidateConfig: String = "",
    val leftSource: AudioSourceDiagnostics = AudioSourceDiagnostics(),
    val rightSource: AudioSourceDiagnostics = AudioSourceDiagnostics(),
) {
    companion object {
        /** Label of a channel that is not being captured on its own. */
        const val REASON_NOT_ACTIVE = "Nicht aktiv"
    }
}
