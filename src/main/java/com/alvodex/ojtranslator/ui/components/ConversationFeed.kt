/*
 * The listening mode's feed: a scrolling list of the finished utterances, oldest first, each with
 * its time, original and translation and with replay and copy buttons, followed by the utterance
 * still in progress. The list scrolls to the newest entry whenever one is added or the interim
 * text changes. With nothing to show, a hint takes its place.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.util.ClipboardUtils

/**
 * Counts the finished utterances plus the optional interim one, and uses that count both to choose
 * between the hint and the list and to find the last index to scroll to. History cards are keyed
 * by id and the interim card by a fixed key, so the lazy list keeps each card's slot as entries
 * arrive. FeedUtteranceCard draws the finished entries and sends replay to the caller's callback
 * and copy to the clipboard helper. The interim card is drawn inline: dimmed, italic, with a
 * spinner and no buttons.
 */
@Composable
fun ConversationFeed(
    conversationHistory: List<UtteranceItem>,
    activeInterim: UtteranceItem?,
    onReplayUtterance: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // The state is remembered across recompositions so that the effect scrolls the same list the
    // LazyColumn shows.
    val listState = rememberLazyListState()
    // Example: three finished utterances plus an interim give 4, so the last index is 3, the
    // interim card.
    val totalItems = conversationHistory.size + (if (activeInterim != null) 1 else 0)

    // The effect restarts, cancelling any scroll still running, when the history size or the
    // interim value changes. An edit that leaves the size unchanged and no interim change does not
    // scroll.
    LaunchedEffect(conversationHistory.size, activeInterim) {
        // With zero items, the guard keeps the effect from asking for index −1.
        if (totalItems > 0) {
            listState.animateScrollToItem(totalItems - 1)
        }
    }

    // The hint replaces the list entirely, so contentPadding is not applied here, only a fixed 16
    // dp padding.
    if (totalItems == 0) {
        Box(modifier = modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Noch keine Übersetzungen. Tippe auf Start und sprich.",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontStyle = FontStyle.Italic,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // While empty, the LazyColumn is not composed at all. listState is still remembered above,
        // so the list reuses it when it appears.
        return
    }

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Ids must be unique within the history, because lazy lists do not accept duplicate keys.
        items(items = conversationHistory, key = { it.id }) { utterance ->
            FeedUtteranceCard(utterance = utterance, onReplayUtterance = onReplayUtterance)
        }
        if (activeInterim != null) {
            // The fixed key keeps the interim card in the same slot while its text changes, so the
            // card is updated rather than recreated.
            item(key = "interim") {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
                    )
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A small spinner marks the entry as still in progress. It stands
                            // where the finished cards have their buttons.
                            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = activeInterim.formattedTime,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = activeInterim.sourceText,
                            fontStyle = FontStyle.Italic,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The translation line appears only once it is not blank, so at first only
                        // the source text is shown.
                        if (activeInterim.translatedText.isNotBlank()) {
                            Text(
                                text = activeInterim.translatedText,
                                fontStyle = FontStyle.Italic,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One finished utterance: time with the replay and copy buttons, then the original and, in bold,
 * the translation.
 */
@Composable
private fun FeedUtteranceCard(
    utterance: UtteranceItem,
    onReplayUtterance: (UtteranceItem) -> Unit,
) {
    // The context is read during composition, because the click lambda below cannot read
    // composition locals.
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        )
    ) {
        // The top padding is left out because the 36 dp buttons in the first row already give
        // vertical space. The small end padding keeps them near the card's edge.
        Column(modifier = Modifier.padding(start = 12.dp, end = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = utterance.formattedTime,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Replay hands back the whole item, not only its text.
                IconButton(onClick = { onReplayUtterance(utterance) }, modifier = Modifier.size(36.dp)) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = "Audio abspielen",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // Copy uses exportableText rather than the two texts shown, and passes a label and
                // a confirmation message to the clipboard helper.
                IconButton(
                    onClick = {
                        ClipboardUtils.copyToClipboard(
                            context,
                            "OJ Translator",
                            utterance.exportableText,
                            "In Zwischenablage kopiert"
                        )
                    },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.ContentCopy,
                        contentDescription = "Kopieren",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Text(
                text = utterance.sourceText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The translation is set larger, bold and in the primary colour, so it stands out from
            // the original above.
            Text(
                text = utterance.translatedText,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
