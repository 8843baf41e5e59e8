/*
 * Drives the final-transcript path by collecting the STT engine's finalTranscript flow into a
 * FinalTranscriptCollector, suspending until that flow completes or the calling coroutine is
 * cancelled.
 */
package com.alvodex.ojtranslator.core.orchestrator

/**
 * Sets up final transcript processing coroutine.
 *
 * When STT produces final results, this collector translates them and
 * sends to TTS for speech synthesis.
 */
internal class FinalTranscriptJob(
    private val orchestrator: TranslationPipelineOrchestrator
) {

    suspend operator fun invoke() {
        orchestrator.sttEngine.finalTranscript.collect(FinalTranscriptCollector(orchestrator))
    }
}
