/*
 * Models the current audio output route for display: either the phone speaker or a connected
 * device, whose AudioDeviceInfo supplies the name that is shown.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

sealed class AudioOutputDeviceState {
    abstract val displayName: String
    /**
     * Defaults to false; only the two Bluetooth-style variants set it to true, while PhoneSpeaker
     * and ExternalAudioConnected keep false.
     */
    open val isA2dpOrPreferred: Boolean = false
    open val deviceInfo: AudioDeviceInfo? = null

    object PhoneSpeaker : AudioOutputDeviceState() {
        override val displayName = "Telefon-Lautsprecher"
    }

    data class ExternalAudioConnected(
        override val deviceInfo: AudioDeviceInfo,
    ) : AudioOutputDeviceState() {
        /**
         * productName may be null, so a fixed German label is shown instead.
         */
        override val displayName = deviceInfo.productName?.toString() ?: "Audio-Ausgang"
    }

    data class SamsungBudsConnected(
        override val deviceInfo: AudioDeviceInfo,
    ) : AudioOutputDeviceState() {
        override val displayName = deviceInfo.productName?.toString() ?: "Galaxy Buds"
        override val isA2dpOrPreferred = true
    }

    data class BluetoothAudioConnected(
        override val deviceInfo: AudioDeviceInfo,
    ) : AudioOutputDeviceState() {
        override val displayName = deviceInfo.productName?.toString() ?: "Bluetooth Audio"
        override val isA2dpOrPreferred = true
    }
}
