/*
 * Turns each final speech-to-text transcript into a translated, stored and possibly spoken
 * utterance, with all state changes going through the orchestrator's shared _uiState. The interim
 * fields are cleared first, then the translation engine runs, and on success the utterance is
 * appended to the conversation history. If translation is still switched on and the pipeline job
 * is active, the text is spoken and latency diagnostics are recorded. Latency is measured from
 * lastEndpointTimestamp, which the interim collector writes. A failed translation only sets an
 * error message.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Processes final STT transcript and launches translation.
 *
 * This hot loop takes recognized speech, translates it, and sends to TTS.
 */
internal class FinalTranscriptCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val transcript = value.trim()
        // Transcripts that are empty after trimming are dropped before any UI change or
        // translation.
        if (transcript.isEmpty()) return

        val finalSttTimestamp = System.currentTimeMillis()
        // A value of 0 means no interim result has arrived yet, so the endpoint falls back to now
        // and STT latency becomes 0; with an endpoint at 1000 and a final result at 1250, STT
        // latency is 250 ms.
        val endpointTs = if (orchestrator.lastEndpointTimestamp > 0) {
            orchestrator.lastEndpointTimestamp
        } else {
            finalSttTimestamp
        }
        val sttLatency = (finalSttTimestamp - endpointTs).coerceAtLeast(0L)

        // The final transcript is shown before the suspending translation call, so the UI reflects
        // it while translation is pending.
        orchestrator._uiState.update {
            it.copy(
                partialTranscription = "",
                finalizedTranscription = transcript,
                activeInterim = null
            )
        }

        val transStart = System.currentTimeMillis()
        val transResult = orchestrator.translationEngine.translateWithSource(transcript)

        transResult.onSuccess { translationResult ->
            val translated = translationResult.text
            val transEnd = System.currentTimeMillis()
            val translationLatency = transEnd - transStart

            val utteranceItem = UtteranceItem(
                sourceText = transcript,
                translatedText = translated,
                sourceLocale = orchestrator._uiState.value.sourceLanguage,
                targetLocale = orchestrator._uiState.value.targetLanguage,
                status = UtteranceStatus.FINAL,
                translationSource = translationResult.source
            )

            orchestrator._uiState.update {
                it.copy(
                    partialTranslation = "",
                    finalizedTranslation = translated,
                    conversationHistory = (it.conversationHistory + utteranceItem).takeLast(TranslationPipelineOrchestrator.MAX_CONVERSATION_HISTORY),
                    activeInterim = null
                )
            }

            // isTranslating is read again after translation has returned, so stopping during
            // translation still records the history but skips speech and latency updates.
            if (translated.isNotBlank() && orchestrator._uiState.value.isTranslating) {
                if (orchestrator.pipelineJob?.isActive == true) {
                    orchestrator.ttsEngine.setLanguage(orchestrator._uiState.value.targetLanguage)
                    val ttsStart = System.currentTimeMillis()
                    orchestrator.ttsEngine.speak(translated)
                    // TTS latency is the wall time the speak call took to return.
                    val ttsLatency = System.currentTimeMillis() - ttsStart

                    // Total latency runs from the endpoint until after speak returns and is
                    // clamped so it never goes negative.
                    val totalLatency = (System.currentTimeMillis() - endpointTs).coerceAtLeast(0L)

                    orchestrator._uiState.update {
                        it.copy(
                            diagnostics = LatencyDiagnostics(
                                endpointTimestampMs = endpointTs,
                                sttLatencyMs = sttLatency,
                                translationLatencyMs = translationLatency,
                                ttsLatencyMs = ttsLatency,
                                totalLatencyMs = totalLatency
                            )
                        )
                    }
                }
            }
        }.onFailure { error ->
            Log.e("PipelineOrchestrator", "Translation failure", error)
            // On failure, history and finalizedTranslation stay unchanged; only errorMessage is set.
            orchestrator._uiState.update {
                it.copy(
                    errorMessage = "Übersetzung fehlgeschlagen: ${error.message}"
                )
            }
        }
    }
}
