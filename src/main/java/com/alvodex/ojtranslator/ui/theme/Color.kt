/*
 * The app's colours: a botanical green as the primary palette and speaker A's accent, terracotta as
 * the secondary palette and speaker B's accent, and the status colours of the input dot and the
 * error banner.
 */
package com.alvodex.ojtranslator.ui.theme

import androidx.compose.ui.graphics.Color

val botanicalPrimary = Color(0xFF2E6B4F)
val botanicalPrimaryContainer = Color(0xFFB8E6CC)
val terracottaPrimary = Color(0xFFB5543A)
val terracottaContainer = Color(0xFFFFDBD0)

val statusGreen = Color(0xFF2E9E5B)
val statusAmber = Color(0xFFE0A100)
val statusRed = Color(0xFFC62828)
val statusRedContainer = Color(0xFFFDE7E7)
