/*
 * Handles each final transcript of a two-speaker conversation by showing its text, translating it,
 * adding the result to the shared history and, while translation is still running, speaking it in
 * the listener's language. All state is read from and written to the orchestrator's _uiState, with
 * each write done as an atomic update. The collector does not take the next transcript until emit
 * returns, so turns are handled one after another. On a failed translation, only an error message
 * is set.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import com.alvodex.ojtranslator.core.stt.ConversationalTranscript
import com.alvodex.ojtranslator.core.stt.SpeakerId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConversationalFinalCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<ConversationalTranscript> {
    override suspend fun emit(transcript: ConversationalTranscript) {
        val turnStartTs = System.currentTimeMillis()
        // Languages swap by speaker: speaker A speaks the source language and hears the target,
        // and speaker B is the mirror of that.
        val turnSourceLang = if (transcript.speaker == SpeakerId.SPEAKER_A) {
            orchestrator._uiState.value.sourceLanguage
        } else {
            orchestrator._uiState.value.targetLanguage
        }
        val turnTargetLang = if (transcript.speaker == SpeakerId.SPEAKER_A) {
            orchestrator._uiState.value.targetLanguage
        } else {
            orchestrator._uiState.value.sourceLanguage
        }

        // Show the final text and clear the speaking side's pending partial text
        orchestrator._uiState.update { s ->
            if (transcript.speaker == SpeakerId.SPEAKER_A) {
                s.copy(
                    finalizedTranscription = transcript.text,
                    activeInterimSpeakerA = null,
                )
            } else {
                s.copy(
                    finalizedTranscription = transcript.text,
                    activeInterimSpeakerB = null,
                )
            }
        }

        val translationStartTs = System.currentTimeMillis()
        val translationResult =
            orchestrator.translationRouter.translate(transcript.text, transcript.language)
        val translationEndTs = System.currentTimeMillis()
        // coerceAtLeast(0) keeps the latency from going negative if the wall clock steps back
        // between the two reads.
        val translationLatency = (translationEndTs - translationStartTs).coerceAtLeast(0L)

        translationResult.onSuccess { translation ->
            val translatedText = translation.text
            val item = UtteranceItem(
                speaker = transcript.speaker,
                sourceText = transcript.text,
                translatedText = translatedText,
                sourceLocale = turnSourceLang,
                targetLocale = turnTargetLang,
                status = UtteranceStatus.FINAL,
                translationSource = translation.source,
            )
            // The cap of MAX_CONVERSATION_HISTORY (500) drops the oldest item when a 501st is added.
            orchestrator._uiState.update { s ->
                s.copy(
                    finalizedTranslation = translatedText,
                    conversationHistory = (s.conversationHistory + item).takeLast(ConversationalPipelineOrchestrator.MAX_CONVERSATION_HISTORY),
                )
            }

            // Speech needs non-blank text, a still-set isTranslating flag and an active pipeline
            // job, so stopping during translation skips audio but the history entry is still kept.
            if (translatedText.isNotBlank() && orchestrator._uiState.value.isTranslating && orchestrator.pipelineJob?.isActive == true) {
                val ttsStartTs = System.currentTimeMillis()
                // The voice belongs to the listener: an utterance from A is spoken with B's voice
                // preference.
                val targetVoice = if (transcript.speaker == SpeakerId.SPEAKER_A) {
                    orchestrator._uiState.value.speakerBVoicePreference
                } else {
                    orchestrator._uiState.value.speakerAVoicePreference
                }
                orchestrator.ttsEngine.speakInLanguage(translatedText, turnTargetLang, targetVoice)
                val ttsEndTs = System.currentTimeMillis()
                val ttsLatency = (ttsEndTs - ttsStartTs).coerceAtLeast(0L)
                val totalLatency = (System.currentTimeMillis() - turnStartTs).coerceAtLeast(0L)

                // Diagnostics change only when speech ran. STT latency is fixed at 0, and the
                // total counts from when emit began, not from audio capture.
                orchestrator._uiState.update { s ->
                    s.copy(
                        diagnostics = LatencyDiagnostics(
                            endpointTimestampMs = turnStartTs,
                            sttLatencyMs = 0L,
                            translationLatencyMs = translationLatency,
                            ttsLatencyMs = ttsLatency,
                            totalLatencyMs = totalLatency,
                        ),
                    )
                }
            }
        }.onFailure { error ->
            Log.e("ConversationalOrchestrator", "Gespraechs-Uebersetzungsfehler: ${error.message}", error)
            // errorMessage is only set here, never cleared in this collector; the caption
            // already shown and the history stay unchanged.
            orchestrator._uiState.update {
                it.copy(
                    errorMessage = "Uebersetzung fehlgeschlagen: ${error.message}",
                )
            }
        }
    }
}
