package de.briritra.ardplayer.lib.compose

import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import de.briritra.ardplayer.lib.getDpFloat
import de.briritra.ardplayer.lib.model.DisplayNodeMultiStreamEntry
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// Draws one multi-stream entry row with its live or relative time label, progress bar,
// chips and optional image.
@Composable
public fun ComposeNodeMultiStreamEntry(
    @PreviewParameter(DisplayNodePreviewMultiStreamEntry::class) entry: DisplayNodeMultiStreamEntry,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 4.dp,
    height: Dp = 80.dp,
    width: Dp = 250.dp,
) {
    // A single source is shared by the click ripple and dpadFocusable, so touch and D-pad focus
    // react to the same interactions.
    val interactionSource = remember { MutableInteractionSource() }
    // Instant.parse throws on a string that is not an ISO-8601 instant, so startTime must always
    // be one.
    val startTimeInstant = remember(entry.startTime) { Instant.parse(entry.startTime) }
    // The hour and minute are shown in the device's current time zone, not the zone of the source
    // string.
    val startTime = remember(entry.startTime) { startTimeInstant.toLocalDateTime(TimeZone.currentSystemDefault()).time }
    // A blank end time yields null, which disables the progress bar and pins progress to 0.
    val endTimeInstant = remember(entry.endTime) { if (entry.endTime.isNotBlank()) Instant.parse(entry.endTime) else null }

    val currentTime = remember { mutableStateOf(Clock.System.now()) }
    // Refresh the current time every half second
    LaunchedEffect(startTimeInstant) {
        // This loops until the coroutine is cancelled at delay, either when the row leaves
        // composition or when startTimeInstant changes.
        while (true) {
            delay(500)
            currentTime.value = Clock.System.now()
        }
    }

    // Structural equality means readers recompose only when the result flips, not on every
    // half-second tick.
    val isLive = remember {
        derivedStateOf(structuralEqualityPolicy()) {
            (currentTime.value - startTimeInstant).isPositive()
        }
    }

    // The string changes at most once per distinct label, so the chip is not recomposed on each
    // tick that yields the same text.
    val relativeTime = remember {
        derivedStateOf(structuralEqualityPolicy()) {
            val diff = (currentTime.value - startTimeInstant)
            // Within the hour before the start the chip shows the offset string; otherwise it
            // shows the clock time. For a start at 20:05: at 19:30 (diff −35 min) it shows the
            // offset, at 18:00 "Um 20:05 Uhr", and at 20:10 "Seit 20:05 Uhr". A diff of exactly
            // zero whole seconds already counts as "Seit".
            if (diff.inWholeSeconds < 0 && diff.absoluteValue.inWholeSeconds < 3600) {
                getFormattedTimeOffsetString(diff)
            } else {
                "${if (diff.inWholeSeconds >= 0) "Seit" else "Um"} ${startTime.hour.toString().padStart(2, '0')}:${startTime.minute.toString().padStart(2, '0')} Uhr"
            }
        }
    }

    val progress = remember {
        if (endTimeInstant == null) {
            derivedStateOf { 0f }
        } else {
            // Elapsed share of the slot. For start 20:00, end 21:00 and now 20:15 this gives
            // 900000 / 3600000 = 0.25. It is not clamped, so it passes 1 after the end time.
            derivedStateOf(structuralEqualityPolicy()) {
                (currentTime.value.toEpochMilliseconds() - startTimeInstant.toEpochMilliseconds()).toFloat() /
                        (endTimeInstant.toEpochMilliseconds() - startTimeInstant.toEpochMilliseconds()).toFloat()
            }
        }
    }

    // The top padding is applied before the background, so the 8 dp gap stays uncoloured. The 16
    // dp inner padding comes after clickable, so the padded area still receives clicks.
    Row(
        modifier = modifier
            .padding(top = 8.dp)
            .background(
                color = if (entry.isSelected) ArdPlayerColors.colorTertiaryDark else ArdPlayerColors.colorSecondary,
                shape = RoundedCornerShape(cornerRadius)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(
                    radius = maxOf(height, width)
                ),
                role = Role.Button,
                onClickLabel = entry.ariaLabel,
                onClick = remember(entry) { { entry.click() } }
            )
            .dpadFocusable(
                interactionSource = interactionSource,
                shape = RoundedCornerShape(cornerRadius)
            )
            .padding(16.dp)
            .fillMaxWidth()
            .height(height),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        if (entry.image.isNotBlank()) {
            val ctx = LocalContext.current
            AsyncImage(
                model = ImageRequest.Builder(ctx.applicationContext).dataWithDecoder(entry.image).transformations(
                    listOf(
                        RoundedCornersTransformation(4.getDpFloat()),
                    )
                )
                    .placeholder(ColorDrawable(ArdPlayerColors.colorTertiary.toArgb()))
                    .crossfade(true).build(),
                contentDescription = entry.content,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .fillMaxHeight()
                    .aspectRatio(1f, true)
                    .clip(RoundedCornerShape(cornerRadius))
            )
        }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f, true),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The LIVE chip is always drawn; only the time chip's colour follows isLive.
                    MultiStreamChip(
                        text = "LIVE",
                        ariaLabel = "Live",
                        modifier = Modifier.padding(end = 4.dp)
                    )
                    MultiStreamChip(
                        text = relativeTime.value,
                        color = if (isLive.value) ArdPlayerColors.colorPrimaryLive else ArdPlayerColors.colorPrimary,
                    )
                }
                Text(
                    text = entry.content,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    color = ArdPlayerColors.colorLightest,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .semantics {
                            // Marks the title as a heading for accessibility navigation.
                            heading()
                        }
                )
            }

            // The bar needs both an end time and a started stream, so progress is never read with
            // a negative numerator.
            if (endTimeInstant != null && isLive.value) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(1f)
                        .height(4.dp)
                        .background(color = ArdPlayerColors.colorLightest.copy(alpha = 0.3f), shape = RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.value)
                            .background(color = ArdPlayerColors.colorPrimaryLive, shape = RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
}
