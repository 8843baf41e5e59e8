/*
 * Flat key-value store behind TranslationPreferences, holding strings and longs. A null string
 * value clears the entry.
 */
package com.alvodex.ojtranslator.core.translation

interface TranslationStorage {
    fun getString(key: String, defaultValue: String?): String?
    fun getLong(key: String, defaultValue: Long): Long
    fun putString(key: String, value: String?)
    fun putLong(key: String, value: Long)
}
