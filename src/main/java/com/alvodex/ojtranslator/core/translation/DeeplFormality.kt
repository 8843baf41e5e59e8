/*
 * DeepL's formality option: the service default, or a preference for the less or the more formal
 * form of address.
 */
package com.alvodex.ojtranslator.core.translation

enum class DeeplFormality {
    DEFAULT,
    PREFER_LESS,
    PREFER_MORE,
}
