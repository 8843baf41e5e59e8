/*
 * The open menu of an AppDropdown: one item per entry. A tap reports the entry's value and then
 * closes the menu.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun <T> AppDropdownMenuContent(
    items: List<AppDropdownItem<T>>,
    onItemSelected: (T) -> Unit,
    onDismissRequest: () -> Unit,
) {
    items.forEach { item ->
        DropdownMenuItem(
            text = { Text(item.title) },
            onClick = {
                onItemSelected(item.value)
                onDismissRequest()
            },
        )
    }
}
