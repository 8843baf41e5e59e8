package com.alvodex.ojtranslator.core.audio

import android.content.SharedPreferences

/**
 * Bridges SharedPreferences to AudioRoutingStorage. Each put applies its own editor, which updates
 * memory at once and writes to disk in the background, so a multi-key save is not atomic.
 */
class SharedPreferencesAudioRoutingStorage(private val prefs: SharedPreferences) : AudioRoutingStorage {
    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    override fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    override fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
    override fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }
}
