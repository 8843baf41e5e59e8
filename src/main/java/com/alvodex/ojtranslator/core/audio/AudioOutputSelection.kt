/*
 * Holds the chosen audio output mode and an optional device id and name.
 */
package com.alvodex.ojtranslator.core.audio

data class AudioOutputSelection(
    val mode: AudioOutputMode = AudioOutputMode.AUTO,
    val selectedDeviceId: Int? = null,
    val selectedDeviceName: String? = null,
)
