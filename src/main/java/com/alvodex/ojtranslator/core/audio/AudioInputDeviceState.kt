/*
 * Models which microphone is in use: the internal mic, or an external, locked or Bluetooth device
 * that carries its AudioDeviceInfo. Each state fixes its displayName and isPreferred when it is
 * created.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

sealed class AudioInputDeviceState {
    abstract val displayName: String
    open val deviceInfo: AudioDeviceInfo? = null
    open val isPreferred: Boolean = false

    object InternalMic : AudioInputDeviceState() {
        override val displayName: String = "Internes Mikrofon"
        override val isPreferred: Boolean = false
    }

    data class ExternalMicActive(
        override val deviceInfo: AudioDeviceInfo,
    ) : AudioInputDeviceState() {
        /**
         * displayName is computed once from productName at construction. Only a null name falls
         * back to the default, and a blank name is kept as it is.
         */
        override val displayName: String =
            deviceInfo.productName?.toString() ?: "Externes Mikrofon"
    }

    data class DjiMicLocked(
        override val deviceInfo: AudioDeviceInfo,
    ) : AudioInputDeviceState() {
        override val displayName: String =
            deviceInfo.productName?.toString() ?: "DJI Mic (USB)"
        /**
         * This is the only state whose isPreferred is true.
         */
        override val isPreferred: Boolean = true
    }

    data class BluetoothMicActive(
        override val deviceInfo: AudioDeviceInfo,
    ) : AudioInputDeviceState() {
        override val displayName: String =
            deviceInfo.productName?.toString() ?: "Bluetooth Mikrofon"
    }
}
