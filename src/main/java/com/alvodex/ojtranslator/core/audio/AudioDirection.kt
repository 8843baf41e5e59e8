/*
 * Whether an audio device records (INPUT) or plays (OUTPUT).
 */
package com.alvodex.ojtranslator.core.audio

enum class AudioDirection {
    INPUT,
    OUTPUT,
}
