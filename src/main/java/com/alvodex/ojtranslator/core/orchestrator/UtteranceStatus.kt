/*
 * Stage of an utterance: INTERIM while speech recognition is still refining the text, FINAL once
 * the recognizer has closed it and it has been translated into the history.
 */
package com.alvodex.ojtranslator.core.orchestrator

enum class UtteranceStatus {
    INTERIM,
    FINAL
}
