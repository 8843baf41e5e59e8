/*
 * A generic Material 3 dropdown whose collapsed surface shows the title of the item matching
 * selectedValue and opens a menu of all items when tapped. Open state lives locally, and
 * AppDropdownMenuContent receives a callback that closes it.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> AppDropdown(
    label: String,
    selectedValue: T,
    items: List<AppDropdownItem<T>>,
    onItemSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    enabled: Boolean = true
) {
    // Held across recompositions, and shared by the border colour, the surface content and both
    // expanded flags below.
    var expanded by remember { mutableStateOf(false) }

    // Matching uses equals and takes the first hit, so with duplicate values the earlier title
    // shows; with no match, no title text is shown.
    val currentItem = items.firstOrNull { 
        it.value == selectedValue 
    }

    val displayValue = currentItem?.title ?: ""

    // Gating with enabled hides the menu while disabled even if expanded is still true, so it
    // reappears when re-enabled.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = !expanded },
        modifier = modifier
    ) {
        // menuAnchor alone toggles the menu on a tap; a click handler here as well would toggle
        // it a second time and undo the first.
        Surface(
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                width = 1.dp,
                color = if (expanded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
            )
        ) {
            AppDropdownSurfaceContent(
                leadingIcon = leadingIcon,
                label = label,
                displayValue = displayValue,
                expanded = expanded
            )
        }

        // Dismissal always sets false rather than toggling, so an outside tap cannot reopen the
        // menu.
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false }
        ) {
            AppDropdownMenuContent(
                items = items,
                onItemSelected = onItemSelected,
                onDismissRequest = { expanded = false }
            )
        }
    }
}
