/*
 * The ways a microphone can be chosen: automatically, by kind (built-in, USB or wired, Bluetooth)
 * or as one specific device id. AudioHardwareManager.resolveInput maps each mode to a device.
 */
package com.alvodex.ojtranslator.core.audio

enum class AudioInputMode {
    AUTO,
    BUILTIN_MIC,
    USB_MIC,
    BLUETOOTH_MIC,
    SPECIFIC_DEVICE,
}
