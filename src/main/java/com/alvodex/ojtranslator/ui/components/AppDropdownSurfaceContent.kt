/*
 * The collapsed face of an AppDropdown: an optional leading icon, the field's label above the
 * selected item's title, and the open/closed arrow.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws the closed dropdown as one full-width row: the optional icon, a text column that takes all
 * width left over, and the arrow at the end. It only draws. The caller owns expanded and passes in
 * the already resolved title as displayValue, so opening the menu and choosing an item happen
 * outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDropdownSurfaceContent(
    leadingIcon: @Composable (() -> Unit)?,
    label: String,
    displayValue: String,
    expanded: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, neither the icon nor its 10 dp gap is drawn, so the text starts right
        // at the row's padding.
        if (leadingIcon != null) {
            leadingIcon()
            Spacer(modifier = Modifier.width(10.dp))
        }
        // Weight 1f lets the column absorb the free width, which keeps the arrow at the right edge
        // however long the title is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A long title is cut to one line with an ellipsis instead of making the row taller.
            Text(
                text = displayValue,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
    }
}
