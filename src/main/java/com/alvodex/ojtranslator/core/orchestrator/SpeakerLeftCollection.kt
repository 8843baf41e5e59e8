/*
 * Feeds the left-channel audio flow into a SpeakerLeftCollector and suspends for as long as that
 * flow keeps emitting.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class SpeakerLeftCollection(
    private val orchestrator: ConversationalPipelineOrchestrator,
) {
    suspend fun collectSpeakerLeft() {
        orchestrator.audioHardwareManager.speakerLeftFlow.collect(SpeakerLeftCollector(orchestrator))
    }
}
