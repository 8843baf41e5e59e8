/*
 * The app's Material 3 theme: a light colour scheme built from the botanical and terracotta
 * palettes, with the default typography and shapes.
 */
package com.alvodex.ojtranslator.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val OjTranslatorColorScheme = lightColorScheme(
    primary = botanicalPrimary,
    onPrimary = Color.White,
    primaryContainer = botanicalPrimaryContainer,
    onPrimaryContainer = Color(0xFF0B2A1C),
    secondary = terracottaPrimary,
    onSecondary = Color.White,
    secondaryContainer = terracottaContainer,
    onSecondaryContainer = Color(0xFF3B0E03),
    error = statusRed,
    errorContainer = statusRedContainer,
)

@Composable
fun OjTranslatorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = OjTranslatorColorScheme,
        content = content,
    )
}
