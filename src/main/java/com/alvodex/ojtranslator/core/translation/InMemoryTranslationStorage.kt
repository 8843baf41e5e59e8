/*
 * Keeps settings in two process-local maps, one for strings and one for longs, so nothing outlives
 * the instance.
 */
package com.alvodex.ojtranslator.core.translation

class InMemoryTranslationStorage : TranslationStorage {
    private val stringStore = mutableMapOf<String, String?>()
    private val longStore = mutableMapOf<String, Long>()

    /**
     * A key stored with a null value also returns the default, because the elvis operator treats
     * it like a missing key.
     */
    override fun getString(key: String, defaultValue: String?): String? = stringStore[key] ?: defaultValue

    override fun getLong(key: String, defaultValue: Long): Long = longStore[key] ?: defaultValue

    override fun putString(key: String, value: String?) {
        stringStore[key] = value
    }

    override fun putLong(key: String, value: Long) {
        longStore[key] = value
    }
}
