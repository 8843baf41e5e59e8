/*
 * Flat key-value store behind AudioRoutingPreferences, holding strings and ints. A null string
 * value clears the entry.
 */
package com.alvodex.ojtranslator.core.audio

interface AudioRoutingStorage {
    fun getString(key: String, defaultValue: String?): String?
    fun getInt(key: String, defaultValue: Int): Int
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
}
