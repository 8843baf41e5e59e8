/*
 * Immutable record of one utterance with its original, translation, speaker, languages and status.
 * Id and timestamp default to a random UUID and the creation time, so items with equal texts still
 * differ. Both derived texts are recomputed on every access.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.translation.TranslationSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Ein einzelnes Gesprochenes mit Original und Übersetzung.
 */
data class UtteranceItem(
    /** Eindeutige ID */
    val id: String = UUID.randomUUID().toString(),

    /** Zeitstempel (Epoch-Millisekunden) */
    val timestamp: Long = System.currentTimeMillis(),

    /** Wer hat gesprochen */
    val speaker: SpeakerId = SpeakerId.SPEAKER_A,

    /** Originaltext */
    val sourceText: String,

    /** Übersetzter Text */
    val translatedText: String = "",

    /** Quellsprache */
    val sourceLocale: Locale = Locale.ENGLISH,

    /** Zielsprache */
    val targetLocale: Locale = Locale.GERMAN,

    /** Status des Items */
    val status: UtteranceStatus = UtteranceStatus.FINAL,

    /** Übersetzungsquelle */
    val translationSource: TranslationSource = TranslationSource.OFFLINE_MLKIT
) {
    /** Formatierter Zeitstempel (HH:mm:ss) */
    val formattedTime: String
        get() {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe; the time is shown in the device's default time zone.
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            return sdf.format(Date(timestamp))
        }

    /** Exportierbarer Text (ein Eintrag) */
    val exportableText: String
        get() {
            // Every speaker other than SPEAKER_A is labelled as speaker B.
            val speakerName = when (speaker) {
                SpeakerId.SPEAKER_A -> "Sprecher A"
                else -> "Sprecher B"
            }
            val sourceLang = sourceLocale.language.uppercase()
            val targetLang = targetLocale.language.uppercase()
            // Example: speaker A, EN to DE, "Hello" translated as "Hallo" at 14:03:07 gives
            // "[14:03:07] Sprecher A (EN): Hello" and a second line "  -> (DE): Hallo".
            return "[$formattedTime] $speakerName ($sourceLang): $sourceText\n" +
                  "  -> ($targetLang): $translatedText"
        }
}
