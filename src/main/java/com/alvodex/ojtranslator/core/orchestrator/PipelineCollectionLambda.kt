/*
 * Runs the conversational pipeline by passing every final transcript from the dual STT manager to
 * a ConversationalFinalCollector.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class PipelineCollectionLambda(
    private val orchestrator: ConversationalPipelineOrchestrator,
) {
    // Collects final conversational transcripts; the shared flow never completes
    suspend operator fun invoke() {
        orchestrator.dualSttManager.conversationalFinal.collect(ConversationalFinalCollector(orchestrator))
    }
}
