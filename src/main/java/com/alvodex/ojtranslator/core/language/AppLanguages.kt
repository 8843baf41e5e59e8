/*
 * The languages offered for recognition, translation and speech: those the cloud clients know,
 * each with its German name as the UI shows it. German is the default source and English the
 * default target, as in the conversation defaults.
 */
package com.alvodex.ojtranslator.core.language

import java.util.Locale

object AppLanguages {
    data class AppLanguage(val locale: Locale, val displayName: String)

    val GERMAN = AppLanguage(Locale.GERMAN, "Deutsch")
    val ENGLISH = AppLanguage(Locale.ENGLISH, "Englisch")
    val FRENCH = AppLanguage(Locale.FRENCH, "Französisch")
    val SPANISH = AppLanguage(Locale.forLanguageTag("es"), "Spanisch")
    val ITALIAN = AppLanguage(Locale.ITALIAN, "Italienisch")

    val ALL: List<AppLanguage> = listOf(GERMAN, ENGLISH, FRENCH, SPANISH, ITALIAN)

    val DEFAULT_SOURCE: AppLanguage = GERMAN
    val DEFAULT_TARGET: AppLanguage = ENGLISH

    /** (locale, German name) pairs in the order the dropdowns show them. */
    fun asDropdownItems(): List<Pair<Locale, String>> = ALL.map { it.locale to it.displayName }
}
