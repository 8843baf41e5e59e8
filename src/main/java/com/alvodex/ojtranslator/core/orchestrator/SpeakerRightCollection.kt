/*
 * Feeds the right-channel audio flow into a SpeakerRightCollector and suspends for as long as that
 * flow keeps emitting.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class SpeakerRightCollection(
    private val orchestrator: ConversationalPipelineOrchestrator,
) {
    suspend fun collectSpeakerRight() {
        orchestrator.audioHardwareManager.speakerRightFlow.collect(SpeakerRightCollector(orchestrator))
    }
}
