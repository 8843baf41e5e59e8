/*
 * Builds two Compose controls for a translation screen: a pill with source and target language
 * pickers around a swap button, and a two-segment toggle between listening and conversation mode.
 * Both controls are driven entirely by their parameters and report changes only through callbacks,
 * so the caller must pass the new values back before any label, check mark or highlight changes.
 * The only local state is whether each language menu is open. The `enabled` flag blocks clicks,
 * keeps menus closed and dims colours.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Shows the current source and target labels, and opens a dropdown of `languages` on each side. A
 * choice goes to `onSourceSelected` or `onTargetSelected`, and `onSwap` is forwarded untouched.
 * Nothing here stops source and target from being the same locale.
 */
@Composable
fun LanguageSelectorPill(
    sourceLanguage: Locale,
    targetLanguage: Locale,
    languages: List<AppDropdownItem<Locale>>,
    onSourceSelected: (Locale) -> Unit,
    onTargetSelected: (Locale) -> Unit,
    onSwap: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Both menu flags are remembered across recompositions and are independent. Each becomes true
    // only from its own clickable and false only through an item click or a dismiss.
    var sourceMenuExpanded by remember { mutableStateOf(false) }
    var targetMenuExpanded by remember { mutableStateOf(false) }
    // The label is the title of the first item whose value equals the locale under
    // `Locale.equals`, so language, country and variant must all match. For example, if the list
    // holds `Locale("de","DE")` and the source is `Locale("de")`, nothing matches and the fallback
    // is `displayLanguage` in the default locale. An empty list always falls back, and with
    // duplicates the first item wins.
    val sourceLabel = languages.firstOrNull { it.value == sourceLanguage }?.title ?: sourceLanguage.displayLanguage
    // Resolved the same way as the source label, against the same list.
    val targetLabel = languages.firstOrNull { it.value == targetLanguage }?.title ?: targetLanguage.displayLanguage

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .semantics(mergeDescendants = false) {
                // Screen readers hear both resolved labels in one German sentence. Because
                // `mergeDescendants` is false, the child texts and the button keep their own
                // semantics.
                contentDescription = "Sprachauswahl: $sourceLabel nach $targetLabel"
            },
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both side boxes carry weight 1f, so after the fixed swap button they split the
            // remaining width equally. Long labels are cut with an ellipsis.
            Box(modifier = Modifier.weight(1f)) {
                // The clip comes before the clickable so the ripple stays inside the rounded 18dp
                // shape, which is half the 36dp height and gives full round ends.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(enabled = enabled) { sourceMenuExpanded = true },
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = if (enabled) 0.95f else 0.5f),
                    shadowElevation = if (enabled) 1.dp else 0.dp
                ) {
                    // The box fills the chip and centres the single-line label with 12dp of side
                    // padding.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = sourceLabel,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.5f)
                        )
                    }
                }
                // Gating on `enabled` hides the menu while the pill is disabled, but the flag
                // itself stays true. If the pill is enabled again before a dismiss, the menu
                // reappears.
                DropdownMenu(
                    expanded = sourceMenuExpanded && enabled,
                    onDismissRequest = { sourceMenuExpanded = false }
                ) {
                    // Every language is listed, including the selected one, and picking it still
                    // calls `onSourceSelected` with the unchanged value. The check mark uses the
                    // same equality as the label lookup, so a locale that is not in the list shows
                    // no check.
                    languages.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.title) },
                            onClick = {
                                onSourceSelected(item.value)
                                sourceMenuExpanded = false
                            },
                            trailingIcon = if (item.value == sourceLanguage) {
                                { Icon(Icons.Default.Check, contentDescription = null) }
                            } else null
                        )
                    }
                }
            }
            
            // Swap Button
            IconButton(
                onClick = onSwap,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(34.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = if (enabled) 0.7f else 0.3f),
                        shape = CircleShape
                    ),
                enabled = enabled
            ) {
                // Swapping changes no local state. The labels change only once the caller passes
                // the swapped locales back in.
                Icon(
                    imageVector = Icons.Default.SwapHoriz,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = if (enabled) 1f else 0.5f)
                )
            }
            
            // Mirrors the source side exactly, but reads `targetMenuExpanded`, `targetLabel` and
            // `onTargetSelected`.
            Box(modifier = Modifier.weight(1f)) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(enabled = enabled) { targetMenuExpanded = true },
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = if (enabled) 0.95f else 0.5f),
                    shadowElevation = if (enabled) 1.dp else 0.dp
                ) {
                    // Same centring and padding as the source chip, so both chips line up on
                    // either side of the button.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = targetLabel,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.5f)
                        )
                    }
                }
                // Follows the same `enabled` gating as the source menu, so the open flag survives
                // a disable and re-enable in the same way.
                DropdownMenu(
                    expanded = targetMenuExpanded && enabled,
                    onDismissRequest = { targetMenuExpanded = false }
                ) {
                    // The check mark compares each item with `targetLanguage`. Choosing an item
                    // closes only this menu and leaves the source menu flag untouched.
                    languages.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.title) },
                            onClick = {
                                onTargetSelected(item.value)
                                targetMenuExpanded = false
                            },
                            trailingIcon = if (item.value == targetLanguage) {
                                { Icon(Icons.Default.Check, contentDescription = null) }
                            } else null
                        )
                    }
                }
            }
        }
    }
}

/**
 * A segmented toggle where `true` means conversation mode and `false` means listening mode. It
 * holds no state of its own, so the highlight follows only `isConversationalMode`.
 */
@Composable
fun ModeSelectorPill(
    isConversationalMode: Boolean,
    onModeSelected: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The outer surface sets only the height; its width comes from the two segments, unlike the
    // language pill, which fills the available width.
    Surface(
        modifier = modifier
            .height(36.dp)
            .semantics(mergeDescendants = false) {
                // Reads out the active mode in German, matching the language of the segment texts.
                contentDescription = if (isConversationalMode) "Gesprächsmodus aktiv" else "Zuhörmodus aktiv"
            },
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    ) {
        // The 3dp inset and 4dp gap let the highlighted segment sit inside the 36dp track with a
        // visible rim around it.
        Row(
            modifier = Modifier
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both segment styles come from one boolean, so exactly one segment is ever
            // highlighted, with a surface fill and 1dp shadow, while the other stays transparent.
            val isListeningSelected = !isConversationalMode
            // Clicking the already active segment still calls `onModeSelected` with the current
            // value, so callers should allow repeated values.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = enabled) { onModeSelected(false) },
                shape = RoundedCornerShape(16.dp),
                color = if (isListeningSelected) MaterialTheme.colorScheme.surface else androidx.compose.ui.graphics.Color.Transparent,
                shadowElevation = if (isListeningSelected) 1.dp else 0.dp
            ) {
                // Text colour follows the same selection test as the fill, giving `onSurface` when
                // active and `onSurfaceVariant` otherwise.
                Text(
                    text = "Zuhören",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isListeningSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            // Mirrors the listening segment but tests `isConversationalMode` directly and reports
            // `true`.
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = enabled) { onModeSelected(true) },
                shape = RoundedCornerShape(16.dp),
                color = if (isConversationalMode) MaterialTheme.colorScheme.surface else androidx.compose.ui.graphics.Color.Transparent,
                shadowElevation = if (isConversationalMode) 1.dp else 0.dp
            ) {
                // Uses the same padding and style as the listening label, so both segments are
                // sized only by their text.
                Text(
                    text = "Gespräch",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isConversationalMode) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
