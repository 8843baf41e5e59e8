/*
 * Renders a two-pane, face-to-face conversation screen from one TranslationUiState, with one half
 * per speaker. TandemConversationView splits the conversation history by speaker and passes each
 * half its own slice, language, level reading, colors and interim item. Each TandemSpeakerPane
 * shows a header with a level meter (TandemVoicePillVisualizer), a list of finished utterances as
 * TandemBubbleCards and, after them, a card for the in-progress utterance. Replay requests are
 * passed back up through onReplayAudio, and copy requests go to ClipboardUtils. The only local
 * state is the partner-flip flag; everything else is recomputed from uiState on each
 * recomposition.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.util.ClipboardUtils
import com.alvodex.ojtranslator.ui.theme.botanicalPrimary
import com.alvodex.ojtranslator.ui.theme.botanicalPrimaryContainer
import com.alvodex.ojtranslator.ui.theme.terracottaContainer
import com.alvodex.ojtranslator.ui.theme.terracottaPrimary
import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * Stateless apart from the flip flag: every value it shows comes from uiState, so the caller must
 * supply a new state to change the history, levels or active speaker.
 */
@Composable
fun TandemConversationView(
    uiState: TranslationUiState,
    onReplayAudio: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Held in remember without a saver, so it persists across recompositions but resets to
    // unflipped when the composable leaves the composition.
    var isPartnerFlipped by remember { mutableStateOf(false) }
    
    val allHistory = uiState.conversationHistory
    // The filter runs again only when the remembered key changes, compared with equals, so new
    // history lists cause a rescan but unrelated state updates such as level changes do not. Items
    // whose speaker is neither A nor B appear in neither pane.
    val speakerALog = remember(allHistory) {
        allHistory.filter { it.speaker == SpeakerId.SPEAKER_A }
    }
    val speakerBLog = remember(allHistory) {
        allHistory.filter { it.speaker == SpeakerId.SPEAKER_B }
    }

    // Both halves get weight(1f), so they split the height left over after the divider and the 8dp
    // gaps equally, whatever their content.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Top Half: Speaker B (Partner) - Can be flipped 180 degrees for face-to-face interaction
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .rotate(if (isPartnerFlipped) 180f else 0f),
            contentAlignment = Alignment.TopStart
        ) {
            // Speaker B is paired with the target language, the right-channel level and the
            // terracotta colors. The pane is lit only while B is the active speaker, translation
            // is running and it is not paused; any one of these being false dims it.
            TandemSpeakerPane(
                title = "Sprecher B",
                language = uiState.targetLanguage,
                accentColor = terracottaPrimary,
                containerColor = terracottaContainer,
                dbfs = uiState.speakerRightDbfs,
                isActive = uiState.activeSpeaker == SpeakerId.SPEAKER_B && uiState.isTranslating && !uiState.isPaused,
                history = speakerBLog,
                activeInterim = uiState.activeInterimSpeakerB,
                onReplayAudio = onReplayAudio,
                modifier = Modifier.fillMaxSize(),
                actionSlot = {
                    // Flip trigger button for Speaker B
                    IconButton(
                        onClick = { isPartnerFlipped = !isPartnerFlipped },
                        modifier = Modifier.size(32.dp)
                    ) {
                        // This button is inside the rotated Box, so it turns with the pane and
                        // stays in that pane's header corner, upside down when flipped.
                        Icon(
                            imageVector = Icons.Default.Cached,
                            contentDescription = "Seiten tauschen",
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                }
            )
        }

        // Thin Divider spacer
        HorizontalDivider(
            thickness = 0.8.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
        )

        // Bottom Half: Speaker A (Primary) - Always aligned correctly relative to user
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Mirror of the upper pane for speaker A: source language, left-channel level and
            // botanical colors, with the same three-part active condition. It gets no actionSlot,
            // so only the upper pane has the flip control.
            TandemSpeakerPane(
                title = "Sprecher A",
                language = uiState.sourceLanguage,
                accentColor = botanicalPrimary,
                containerColor = botanicalPrimaryContainer,
                dbfs = uiState.speakerLeftDbfs,
                isActive = uiState.activeSpeaker == SpeakerId.SPEAKER_A && uiState.isTranslating && !uiState.isPaused,
                history = speakerALog,
                activeInterim = uiState.activeInterimSpeakerA,
                onReplayAudio = onReplayAudio,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Draws one speaker's half: a bordered surface with a header (label, active dot, level meter,
 * optional action) above either a waiting message or a scrolling list. The list holds the finished
 * history, and the interim card is added as one extra last item. actionSlot, when non-null, is
 * placed after the meter.
 */
@Composable
private fun TandemSpeakerPane(
    title: String,
    language: Locale,
    accentColor: Color,
    containerColor: Color,
    dbfs: Float,
    isActive: Boolean,
    history: List<UtteranceItem>,
    activeInterim: UtteranceItem?,
    onReplayAudio: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier,
    actionSlot: (@Composable () -> Unit)? = null
) {
    // The list state is created even when the waiting message is shown, so the scroll position
    // survives switching between the empty view and the list.
    val listState = rememberLazyListState()
    
    // Auto scroll to latest on new messages
    LaunchedEffect(history.size, activeInterim) {
        // Counts the interim card as one more item so the scroll target is the true last row. For
        // example, with 3 history items and an interim present, totalItems is 4 and the scroll
        // goes to index 3, the interim card.
        val totalItems = history.size + (if (activeInterim != null) 1 else 0)
        if (totalItems > 0) {
            // Runs again whenever the history size or the interim item changes, so each new
            // partial result also scrolls into view. With nothing to show, totalItems is 0 and no
            // scroll is attempted.
            listState.animateScrollToItem(totalItems - 1)
        }
    }

    // The active state is shown by the border alone, 1.5dp in the accent color, against a thinner
    // 0.8dp faded outline when idle.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            width = if (isActive) 1.5.dp else 0.8.dp,
            color = if (isActive) accentColor else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
        )
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = containerColor.copy(alpha = 0.7f)
                    ) {
                        // Speaker label with language
                        Text(
                            text = "$title · ${language.displayLanguage}",
                            color = accentColor,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                    
                    // A 6dp accent-colored dot appears only while the pane is active, as a second
                    // cue next to the border.
                    if (isActive) {
                        Surface(
                            shape = CircleShape,
                            color = accentColor
                        ) {
                            Box(modifier = Modifier.size(6.dp))
                        }
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Visualizer
                    TandemVoicePillVisualizer(
                        dbfs = dbfs,
                        isActive = isActive,
                        accentColor = accentColor
                    )

                    // Optional slot, so a pane without an action keeps the meter as the last item
                    // in the row.
                    if (actionSlot != null) {
                        actionSlot()
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Scrolling history list
            if (history.isEmpty() && activeInterim == null) {
                // Shown only when there is no finished history and no interim item; as soon as
                // either exists, the LazyColumn below takes over.
                Box(modifier = Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = "Warte auf Aeusserungen von $title...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        fontStyle = FontStyle.Italic,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // Shares listState with the auto-scroll effect above, which is how the animated
                // scroll reaches this list.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keyed by utterance id so rows keep their identity and state when items are
                    // added; ids must be unique within one speaker's history.
                    items(
                        items = history,
                        key = { it.id }
                    ) { utterance ->
                        TandemBubbleCard(
                            utterance = utterance,
                            accentColor = accentColor,
                            onReplayAudio = onReplayAudio,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    if (activeInterim != null) {
                        // A fixed key per pane title, so the interim card keeps the same list slot
                        // while its text changes rather than being treated as a new item.
                        item(key = "interim_${title}") {
                            // Placeholder for partial transcription
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(
                                        BorderStroke(0.8.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f)),
                                        RoundedCornerShape(12.dp)
                                    ),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                                )
                            ) {
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // The small spinner marks the text below as partial;
                                        // source and translation are drawn faded and italic, in
                                        // contrast to the solid finished cards.
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(12.dp),
                                            strokeWidth = 2.dp,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                                        )
                                        Text(
                                            text = activeInterim.formattedTime,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                            fontSize = 10.sp
                                        )
                                    }
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = activeInterim.sourceText,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                        fontSize = 11.5.sp,
                                        fontStyle = FontStyle.Italic
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    // Only one line of the interim translation is shown and the
                                    // rest is cut off with an ellipsis, while the interim source
                                    // text may wrap.
                                    Text(
                                        text = activeInterim.translatedText,
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                        fontSize = 13.sp,
                                        fontStyle = FontStyle.Italic,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for one finished utterance: time and action icons on top, then the source text, then the
 * translation in bold accent color. Both actions act on the utterance passed in, not on any pane
 * state.
 */
@Composable
private fun TandemBubbleCard(
    utterance: UtteranceItem,
    accentColor: Color,
    onReplayAudio: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Captured during composition because the click lambda below runs outside composition and
    // cannot read LocalContext itself.
    val context = LocalContext.current
    val shape = RoundedCornerShape(16.dp)

    val backgroundColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    val borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)

    // The border is drawn through the modifier with the same shape as the card, so the outline
    // follows the rounded corners exactly.
    val modifierWithBorder = modifier
        .fillMaxWidth()
        .border(
            width = 0.8.dp,
            color = borderColor,
            shape = shape
        )
        .semantics(mergeDescendants = false) {
            // Gives accessibility services one combined description with both texts, so the
            // original and translation can be read together.
            contentDescription = "Original: ${utterance.sourceText}. Uebersetzung: ${utterance.translatedText}"
        }

    Card(
        modifier = modifierWithBorder,
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
        ) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = utterance.formattedTime,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.labelSmall
                )

                // Action small icons
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The replay icon has no handling of its own; it forwards this utterance to
                    // onReplayAudio, so what happens on replay is up to the caller.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = "Audio abspielen",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable { onReplayAudio(utterance) },
                        tint = accentColor
                    )
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "Kopieren",
                        modifier = Modifier
                            .size(14.dp)
                            .clickable {
                                // Copies exportableText rather than the shown source or
                                // translation; the last argument is the message handed to the
                                // helper for user feedback.
                                ClipboardUtils.copyToClipboard(
                                    context,
                                    "OJ Translator",
                                    utterance.exportableText,
                                    "In Zwischenablage kopiert"
                                )
                            },
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Source text
            Text(
                text = utterance.sourceText,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Translation text in the speaker's accent color
            Text(
                text = utterance.translatedText,
                color = accentColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Tiny VU-meter component designed for tandem views.
 */
@Composable
private fun TandemVoicePillVisualizer(
    dbfs: Float,
    isActive: Boolean,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // Readings from -55 to -6 dBFS map to the meter's range; anything quieter shows as the minimum
    // and anything louder as full.
    val minDbfs = -55f
    val maxDbfs = -6f
    
    // Clamping first keeps the normalized level within 0 to 1 even for extreme readings such as
    // negative infinity from silence.
    val clampedDbfs = dbfs.coerceIn(minDbfs, maxDbfs)
    // An inactive pane always reads as 0, so its meter rests even if its channel is picking up
    // sound. Example: -30.5 dBFS gives (-30.5 + 55) / 49 = 0.5.
    val normalizedLevel = if (!isActive) 0f else {
        ((clampedDbfs - minDbfs) / (maxDbfs - minDbfs)).coerceIn(0f, 1f)
    }

    val minPillarHeight = 4.dp
    val maxPillarHeight = 16.dp
    val heightRange = maxPillarHeight - minPillarHeight

    // Each bar scales the 12dp range by its own factor (0.7, 1.0, 0.6), so the middle bar is
    // tallest. At level 0.5 the bars are 8.2dp, 10dp and 7.6dp. At or below 0.05, roughly -52.5
    // dBFS, they fall back to a fixed 5/9/5dp resting shape.
    val h1Target = if (normalizedLevel > 0.05f) minPillarHeight + (heightRange * normalizedLevel * 0.7f) else 5.dp
    val h2Target = if (normalizedLevel > 0.05f) minPillarHeight + (heightRange * normalizedLevel * 1.0f) else 9.dp
    val h3Target = if (normalizedLevel > 0.05f) minPillarHeight + (heightRange * normalizedLevel * 0.6f) else 5.dp

    // One bouncy spring is shared by all three bars, so they move toward new targets with some
    // overshoot instead of jumping.
    val springSpec = spring<Dp>(
        dampingRatio = Spring.DampingRatioMediumBouncy,
        stiffness = Spring.StiffnessMedium
    )

    // Each bar animates separately, so a change in level starts a new spring from wherever that
    // bar currently is.
    val p1 by animateDpAsState(targetValue = h1Target, animationSpec = springSpec, label = "TPillar1")
    val p2 by animateDpAsState(targetValue = h2Target, animationSpec = springSpec, label = "TPillar2")
    val p3 by animateDpAsState(targetValue = h3Target, animationSpec = springSpec, label = "TPillar3")

    // Inactive bars keep their resting shape but are drawn in a faded neutral color instead of the
    // accent.
    val pillColor = if (isActive) accentColor else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)

    // The 18dp-high row is taller than the 16dp maximum bar height. With vertical centering, the
    // bars grow up and down from the middle.
    Row(
        modifier = modifier.height(18.dp).width(20.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.width(3.dp).height(p1).clip(RoundedCornerShape(1.5.dp)).background(pillColor))
        Box(modifier = Modifier.width(3.dp).height(p2).clip(RoundedCornerShape(1.5.dp)).background(pillColor))
        Box(modifier = Modifier.width(3.dp).height(p3).clip(RoundedCornerShape(1.5.dp)).background(pillColor))
    }
}
