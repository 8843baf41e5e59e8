/*
 * Passes each left-channel audio chunk to speaker A's recognizer, but only while speech output is
 * silent and the UI state is not paused.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector

internal class SpeakerLeftCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<FloatArray> {
    override suspend fun emit(value: FloatArray) {
        // Drop samples while TTS is playing back or the pipeline is paused
        if (!orchestrator.ttsEngine.isSpeaking.value && !orchestrator._uiState.value.isPaused) {
            // Dropped chunks are not buffered anywhere, so audio heard during playback or pause is
            // lost.
            orchestrator.dualSttManager.feedSpeakerA(value)
        }
    }
}
