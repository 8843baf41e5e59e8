/*
 * Timings of the last spoken translation, in milliseconds: when speech ended, how long recognition,
 * translation and speech output took, and the total from the end of speech until speech output
 * was started. Every field defaults to 0, so the empty value means "nothing measured yet".
 */
package com.alvodex.ojtranslator.core.orchestrator

data class LatencyDiagnostics(
    /** Moment speech ended (epoch milliseconds), where the total latency starts. */
    val endpointTimestampMs: Long = 0L,
    val sttLatencyMs: Long = 0L,
    val translationLatencyMs: Long = 0L,
    val ttsLatencyMs: Long = 0L,
    val totalLatencyMs: Long = 0L
)
