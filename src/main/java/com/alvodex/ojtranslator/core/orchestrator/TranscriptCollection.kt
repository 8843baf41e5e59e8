/*
 * Feeds the dual recognizer's interim transcript flow into a TranscriptCollector and suspends
 * while that flow emits.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class TranscriptCollection(
    private val orchestrator: ConversationalPipelineOrchestrator,
) {
    suspend fun collectTranscripts() {
        orchestrator.dualSttManager.conversationalInterim.collect(TranscriptCollector(orchestrator))
    }
}
