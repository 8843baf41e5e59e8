/*
 * Mirrors partial speech-to-text results into the shared UI state while speech is ongoing. Each
 * call also stamps lastEndpointTimestamp, so the most recent interim before a final result marks
 * the start of the final collector's latency measurements.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Processes interim STT transcripts.
 */
internal class InterimTranscriptCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<String> {

    override suspend fun emit(interim: String) {
        // Record endpoint timestamp for latency tracking
        orchestrator.lastEndpointTimestamp = System.currentTimeMillis()

        // A blank interim sets activeInterim to null, which clears any partial utterance shown
        // for the previous interim.
        val interimItem = if (interim.isNotBlank()) {
            UtteranceItem(
                sourceText = interim,
                sourceLocale = orchestrator._uiState.value.sourceLanguage,
                targetLocale = orchestrator._uiState.value.targetLanguage,
                status = UtteranceStatus.INTERIM
            )
        } else null

        orchestrator._uiState.update {
            it.copy(
                partialTranscription = interim,
                activeInterim = interimItem
            )
        }
    }
}
