/*
 * The kind of connection an audio device uses, as AudioDeviceClassifier.classifyCategory sorts
 * the platform device types.
 */
package com.alvodex.ojtranslator.core.audio

enum class AudioDeviceCategory {
    BUILTIN,
    USB,
    BLUETOOTH,
    WIRED,
    OTHER,
}
