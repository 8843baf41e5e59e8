/*
 * The inside of the top bar's status pill: a coloured dot for the input hardware's state and the
 * name of the active input.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Lays out a padded row with a fixed 8 dp dot and a one-line label. The caller chooses both the
 * colour and the text, so this composable only places them.
 */
@Composable
fun MainScreenStatusContent(
    hardwareDotColor: Color,
    hardwareLabel: String,
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty box with a circular background draws the dot.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color = hardwareDotColor, shape = CircleShape)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The label is capped at 120 dp, one line and an ellipsis, so a long input name cannot
        // widen the pill.
        Text(
            text = hardwareLabel,
            modifier = Modifier.widthIn(max = 120.dp),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
