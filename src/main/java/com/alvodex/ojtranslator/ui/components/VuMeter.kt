/*
 * Turns a microphone level in dBFS into four bouncing pill-shaped bars, and in the boxed variant
 * adds a German status line. Both visualizers clamp the level to -55..-6 dBFS, scale it to 0..1,
 * and force it to 0 while paused or not listening. Each bar then gets its own share of the height
 * range and springs toward it through animateDpAsState. VuMeter only forwards its arguments to
 * VoiceVisualizer, while AmbientVoiceVisualizer draws just the bars in a caller-chosen color, with
 * no border or text. SoftPill draws every bar.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Passes every argument unchanged to VoiceVisualizer, so both names render identically.
 */
@Composable
fun VuMeter(
    dbfs: Float,
    modifier: Modifier = Modifier,
    activeTranscription: String = "",
    isListening: Boolean = true,
    isPaused: Boolean = false
) {
    VoiceVisualizer(
        dbfs = dbfs,
        modifier = modifier,
        activeTranscription = activeTranscription,
        isListening = isListening,
        isPaused = isPaused
    )
}

/**
 * Draws a bordered card with the bars on the left and a status text filling the rest of the width;
 * the text depends on pause state, listening state, any live transcription and the level.
 */
@Composable
fun VoiceVisualizer(
    dbfs: Float,
    modifier: Modifier = Modifier,
    activeTranscription: String = "",
    isListening: Boolean = true,
    isPaused: Boolean = false
) {
    val minDbfs = -55f
    val maxDbfs = -6f
    // Values outside the window are pinned to an edge, e.g. -80 becomes -55 and 0 becomes -6, so
    // the scaled value below stays within 0..1.
    val clampedDb = dbfs.coerceIn(minDbfs, maxDbfs)
    // Example: -30.5 dBFS gives (-30.5 + 55) / 49 = 0.5. Pausing or not listening yields 0
    // whatever the input, which also drives the bars to their idle shape and the accessibility
    // text to 0%.
    val normalizedLevel = if (!isListening || isPaused) {
        0f
    } else {
        ((clampedDb - minDbfs) / (maxDbfs - minDbfs)).coerceIn(0f, 1f)
    }

    val minHeight = 6.dp
    val maxHeight = 22.dp
    // At or below level 0.05 (about -52.55 dBFS) each bar holds a fixed idle height of 8, 14, 7 or
    // 11 dp, so the meter never looks flat. Above that, heights grow with the level times a
    // per-bar factor: at level 0.5 this bar targets 6 + 16 × 0.5 × 0.70 = 11.6 dp, and the second
    // bar 14 dp.
    val targetH1 = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 0.70f else 8.dp
    val targetH2 = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 1.00f else 14.dp
    val targetH3 = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 0.60f else 7.dp
    val targetH4 = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 0.85f else 11.dp

    // Damping 0.5 makes the spring underdamped, so bars overshoot and bounce briefly before
    // settling, while the high stiffness keeps them following rapid level changes.
    val h1 by animateDpAsState(targetValue = targetH1, animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f), label = "Pillar1")
    val h2 by animateDpAsState(targetValue = targetH2, animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f), label = "Pillar2")
    val h3 by animateDpAsState(targetValue = targetH3, animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f), label = "Pillar3")
    val h4 by animateDpAsState(targetValue = targetH4, animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f), label = "Pillar4")

    // Pause is checked first, so a paused meter uses the 0.4 alpha even when isListening is false.
    val pillarColor = when {
        isPaused -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        !isListening -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
        else -> MaterialTheme.colorScheme.primary
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(16.dp)
            )
            .semantics(mergeDescendants = false) {
                // The percentage is the normalized level truncated to an integer, e.g. 0.5 reads
                // as 50%; it reads 0% whenever paused or not listening.
                contentDescription = "Sprach-Visualisierung. Pegel: ${(normalizedLevel * 100).toInt()}%"
            },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Der sanfte Soft-Pill Audio Pegel
            Row(
                modifier = Modifier.height(24.dp).width(28.dp),
                horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tallest target (22 dp) fits within the 24 dp row, and four 4 dp bars with
                // three 3.5 dp gaps take 26.5 dp of the 28 dp width.
                SoftPill(h1, pillarColor)
                SoftPill(h2, pillarColor)
                SoftPill(h3, pillarColor)
                SoftPill(h4, pillarColor)
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Kompakter Status-Text
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Branches are checked in priority order: pause, then not listening, then a
                // non-blank transcription, then a level above 0.08 (about -51.08 dBFS), and
                // otherwise a generic listening message.
                if (isPaused) {
                    Text(
                        text = "Pausiert",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold
                    )
                } else if (!isListening) {
                    Text(
                        text = "Bereit – Tippen Sie auf Zuhören starten",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else if (activeTranscription.isNotBlank()) {
                    Text(
                        text = "Zuhören: ",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    // The transcription is quoted and cut to one line with an ellipsis, so long
                    // speech cannot make the card taller.
                    Text(
                        text = "\"$activeTranscription\"",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        fontStyle = androidx.compose.ui.text.font.FontStyle.Italic
                    )
                } else if (normalizedLevel > 0.08f) {
                    // The 0.08 threshold sits just above the bars' 0.05 threshold, so between
                    // roughly -52.55 and -51.08 dBFS the bars already move while the text still
                    // shows the generic message.
                    Text(
                        text = "Sprachsignal erkannt...",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                } else {
                    Text(
                        text = "Zuhören aktiv...",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * A compact, bars-only variant that keeps the same clamping and zero-when-inactive rule but uses a
 * smaller 4..18 dp range; the default color is read from the theme at the call site.
 */
@Composable
fun AmbientVoiceVisualizer(
    dbfs: Float,
    isListening: Boolean,
    isPaused: Boolean,
    modifier: Modifier = Modifier,
    activeColor: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onPrimary
) {
    val minDbfs = -55f
    val maxDbfs = -6f
    val clampedDb = dbfs.coerceIn(minDbfs, maxDbfs)
    val normalizedLevel = if (!isListening || isPaused) {
        0f
    } else {
        ((clampedDb - minDbfs) / (maxDbfs - minDbfs)).coerceIn(0f, 1f)
    }

    val minHeight = 4.dp
    val maxHeight = 18.dp
    // Idle heights here are 6, 10, 5 and 8 dp; at level 0.5 the second bar targets 4 + 14 × 0.5 =
    // 11 dp and this one 4 + 14 × 0.5 × 0.70 = 8.9 dp.
    val h1 by animateDpAsState(
        targetValue = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 0.70f else 6.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "ambient_h1"
    )
    val h2 by animateDpAsState(
        targetValue = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 1.00f else 10.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "ambient_h2"
    )
    val h3 by animateDpAsState(
        targetValue = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 0.60f else 5.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "ambient_h3"
    )
    val h4 by animateDpAsState(
        targetValue = if (normalizedLevel > 0.05f) minHeight + (maxHeight - minHeight) * normalizedLevel * 0.85f else 8.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "ambient_h4"
    )

    // The 20 dp row height leaves room for the 18 dp maximum; the width comes from the caller's
    // modifier, and four bars with 2.5 dp gaps need 23.5 dp.
    Row(
        modifier = modifier.height(20.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SoftPill(h1, activeColor)
        SoftPill(h2, activeColor)
        SoftPill(h3, activeColor)
        SoftPill(h4, activeColor)
    }
}

/**
 * Draws one bar 4 dp wide with a 2 dp corner radius, so both ends are fully rounded; clip comes
 * before background so the fill takes the rounded shape.
 */
@Composable
private fun SoftPill(height: Dp, color: androidx.compose.ui.graphics.Color) {
    Box(
        modifier = Modifier
            .width(4.dp)
            .height(height)
            .clip(RoundedCornerShape(2.dp))
            .background(color)
    )
}
