/*
 * Turns each interim transcript from the dual recognizer into an INTERIM utterance entry and
 * writes it into the UI state. The entry goes into the slot of the speaker who produced it, and
 * the live text is set to the same words. Language direction follows the speaker, so A translates
 * source to target and B translates the reverse.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.ConversationalTranscript
import com.alvodex.ojtranslator.core.stt.SpeakerId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TranscriptCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<ConversationalTranscript> {
    override suspend fun emit(transcript: ConversationalTranscript) {
        // Speaker A talks in the source language, speaker B in the target language
        val interimSrcLocale = if (transcript.speaker == SpeakerId.SPEAKER_A) orchestrator._uiState.value.sourceLanguage else orchestrator._uiState.value.targetLanguage
        // This mirrors the line above. With source en and target fr, speaker B gets src fr and tgt
        // en.
        val interimTgtLocale = if (transcript.speaker == SpeakerId.SPEAKER_A) orchestrator._uiState.value.targetLanguage else orchestrator._uiState.value.sourceLanguage
        // A fresh entry is built on every emit and replaces that speaker's previous interim entry
        // rather than being appended.
        val interimItem = UtteranceItem(
            speaker = transcript.speaker,
            sourceText = transcript.text,
            sourceLocale = interimSrcLocale,
            targetLocale = interimTgtLocale,
            status = UtteranceStatus.INTERIM,
        )

        // Any speaker other than SPEAKER_A takes the B branch.
        if (transcript.speaker == SpeakerId.SPEAKER_A) {
            orchestrator._uiState.update { it.copy(
                partialTranscription = transcript.text,
                activeSpeaker = SpeakerId.SPEAKER_A,
                activeInterimSpeakerA = interimItem
            ) }
        } else {
            orchestrator._uiState.update { it.copy(
                partialTranscription = transcript.text,
                activeSpeaker = SpeakerId.SPEAKER_B,
                activeInterimSpeakerB = interimItem
            ) }
        }
    }
}
