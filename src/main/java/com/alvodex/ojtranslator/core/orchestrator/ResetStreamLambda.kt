/*
 * Wraps the dual STT manager's stream reset as a suspending callable.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class ResetStreamLambda(
    private val orchestrator: ConversationalPipelineOrchestrator,
) {
    // Resets the dual-language STT stream
    suspend operator fun invoke() {
        orchestrator.dualSttManager.resetStream()
    }
}
