package com.alvodex.ojtranslator.core.audio

/**
 * Keeps routing values in two maps with no persistence, so strings and ints under one key never
 * collide. A stored null string reads back as the caller's default.
 */
class InMemoryAudioRoutingStorage : AudioRoutingStorage {
    private val stringStore = mutableMapOf<String, String?>()
    private val intStore = mutableMapOf<String, Int>()

    override fun getString(key: String, defaultValue: String?): String? = stringStore[key] ?: defaultValue
    override fun getInt(key: String, defaultValue: Int): Int = intStore[key] ?: defaultValue
    override fun putString(key: String, value: String?) {
        stringStore[key] = value
    }
    override fun putInt(key: String, value: Int) {
        intStore[key] = value
    }
}
