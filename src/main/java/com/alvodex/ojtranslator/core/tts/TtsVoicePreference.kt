/*
 * How TtsManager picks a voice among the installed voices of the spoken language, judged only by
 * each Voice's own attributes: the engine's default, the best quality, the lowest latency, or the
 * best voice that needs no network. label is the German name the settings show.
 */
package com.alvodex.ojtranslator.core.tts

enum class TtsVoicePreference(val label: String) {
    SYSTEM_DEFAULT("System-Standard"),
    HIGH_QUALITY("Hohe Qualität"),
    LOW_LATENCY("Geringe Verzögerung"),
    OFFLINE("Offline-Stimme"),
}
