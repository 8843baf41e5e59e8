/*
 * The ways a playback route can be chosen: automatically, the phone speaker, Bluetooth, or one
 * specific device id. AudioHardwareManager.resolveOutput maps each mode to a device.
 */
package com.alvodex.ojtranslator.core.audio

enum class AudioOutputMode {
    AUTO,
    PHONE_SPEAKER,
    BLUETOOTH,
    SPECIFIC_DEVICE,
}
