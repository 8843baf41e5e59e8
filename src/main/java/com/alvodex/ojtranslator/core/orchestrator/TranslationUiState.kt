/*
 * Holds one immutable snapshot of what the translation screen shows: audio devices and routing
 * choices, live input levels, source and target languages, partial and finalized transcription and
 * translation text, conversation history, cloud translation settings and latency diagnostics.
 * Every field has a default, so a caller can build the starting state with no arguments. Each
 * later state is derived through the data class copy, changing only the fields that moved, and
 * equality compares all fields.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioCaptureDiagnostics
import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.language.AppLanguages
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale

/**
 * Text comes in partial and finalized pairs, and activeInterim holds the utterance still in
 * progress beside the finished conversationHistory list. Level fields start at a quiet baseline:
 * currentDbfs, speakerLeftDbfs and speakerRightDbfs begin at -120f, currentRms at 0f, and every
 * detection flag is false. The fields after isConversationalMode split the same ideas by speaker,
 * with left and right levels, one interim utterance per speaker and one voice preference per
 * speaker, and activeSpeaker starts as SPEAKER_A. Cloud settings default to HYBRID mode, the
 * GEMINI provider and a cloudTimeoutMs of 4000.
 */
data class TranslationUiState(
    val isTranslating: Boolean = false,
    val isListeningMode: Boolean = true,
    val isPaused: Boolean = false,
    val isMonitoringActive: Boolean = false,
    val inputDeviceName: String? = null,
    val isInputDevicePreferred: Boolean = false,
    val outputDeviceName: String? = null,
    val isOutputDeviceA2dp: Boolean = false,
    val availableInputDevices: List<AudioDeviceDescriptor> = emptyList(),
    val availableOutputDevices: List<AudioDeviceDescriptor> = emptyList(),
    val inputSelection: AudioInputSelection = AudioInputSelection(),
    val outputSelection: AudioOutputSelection = AudioOutputSelection(),
    val currentRms: Float = 0f,
    val currentDbfs: Float = -120f,
    val isSignalDetected: Boolean = false,
    val audioCaptureDiagnostics: AudioCaptureDiagnostics = AudioCaptureDiagnostics(),
    val sourceLanguage: Locale = AppLanguages.DEFAULT_SOURCE.locale,
    val targetLanguage: Locale = AppLanguages.DEFAULT_TARGET.locale,
    val partialTranscription: String = "",
    val finalizedTranscription: String = "",
    val partialTranslation: String = "",
    val finalizedTranslation: String = "",
    val isTtsSpeaking: Boolean = false,
    val conversationHistory: List<UtteranceItem> = emptyList(),
    val activeInterim: UtteranceItem? = null,
    val diagnostics: LatencyDiagnostics = LatencyDiagnostics(),
    val errorMessage: String? = null,
    val translationMode: TranslationMode = TranslationMode.HYBRID,
    val cloudProvider: CloudTranslationProvider = CloudTranslationProvider.GEMINI,
    val isOnline: Boolean = false,
    val hasCustomGeminiApiKey: Boolean = false,
    val geminiApiKey: String = "",
    val deeplApiKey: String = "",
    val deeplFormality: DeeplFormality = DeeplFormality.PREFER_LESS,
    val cloudTimeoutMs: Long = TranslationPreferences.DEFAULT_TIMEOUT_MS,
    val ttsVoicePreference: TtsVoicePreference = TtsVoicePreference.SYSTEM_DEFAULT,
    val ttsVoiceName: String? = null,
    // ---- conversational verwendungsspezifisch ----
    val isConversationalMode: Boolean = false,
    val activeSpeaker: SpeakerId = SpeakerId.SPEAKER_A,
    val speakerLeftDbfs: Float = -120f,
    val speakerRightDbfs: Float = -120f,
    val isSpeakerLeftDetected: Boolean = false,
    val isSpeakerRightDetected: Boolean = false,
    val isStereoAudioActive: Boolean = false,
    val activeInterimSpeakerA: UtteranceItem? = null,
    val activeInterimSpeakerB: UtteranceItem? = null,
    // ---- Per-Sprecher TTS-Voice ----
    val speakerAVoicePreference: TtsVoicePreference = TtsVoicePreference.SYSTEM_DEFAULT,
    val speakerBVoicePreference: TtsVoicePreference = TtsVoicePreference.SYSTEM_DEFAULT,
)
