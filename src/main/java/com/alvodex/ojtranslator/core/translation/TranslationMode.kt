/*
 * HYBRID tries the chosen cloud service first and falls back to the offline engine; OFFLINE_ONLY
 * never leaves the device.
 */
package com.alvodex.ojtranslator.core.translation

enum class TranslationMode {
    HYBRID,
    OFFLINE_ONLY,
}
