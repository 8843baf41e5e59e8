/*
 * A plain description of one connected audio device for lists and settings: the platform id and
 * type, a display name, its direction and category, and the keyword matches for DJI receivers and
 * Samsung Buds. isRouted marks the device the current route actually uses; it is false when built
 * and set by the orchestrator through copy.
 */
package com.alvodex.ojtranslator.core.audio

data class AudioDeviceDescriptor(
    val id: Int,
    val displayName: String,
    val type: Int,
    val direction: AudioDirection,
    val category: AudioDeviceCategory,
    val isDjiDevice: Boolean = false,
    val isSamsungBuds: Boolean = false,
    val isRouted: Boolean = false,
)
