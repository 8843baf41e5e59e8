/*
 * Drives the interim path by collecting the STT engine's interimTranscript flow into an
 * InterimTranscriptCollector, suspending until that flow completes or the calling coroutine is
 * cancelled.
 */
package com.alvodex.ojtranslator.core.orchestrator

/**
 * Sets up interim transcript processing coroutine.
 *
 * Interim transcripts come from STT during speech.
 * This collector updates the UI state with partial results.
 */
internal class InterimTranscriptJob(
    private val orchestrator: TranslationPipelineOrchestrator
) {

    suspend operator fun invoke() {
        orchestrator.sttEngine.interimTranscript.collect(InterimTranscriptCollector(orchestrator))
    }
}
