/*
 * One entry of an AppDropdown or a language menu: the value it stands for and the title shown.
 */
package com.alvodex.ojtranslator.ui.components

data class AppDropdownItem<T>(
    val value: T,
    val title: String,
)
