package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.math.MathUtils
import kotlin.math.roundToInt
import kotlinx.datetime.Instant

/**
 * Reading the state's value during composition or inside a snapshot observer registers the read,
 * so the caller is recomposed or re-run whenever the instant changes.
 */
private fun composeNodeMultiStreamEntryLambda48(state: MutableState<Instant>) = state.value

// Elapsed share of the span between the two instants, rounded to steps of 1/200 and clamped to 0..1
private fun composeNodeMultiStreamEntryLambda56Lambda55(total: Instant, start: Instant, now: MutableState<Instant>) =
    MathUtils.clamp(
        ((composeNodeMultiStreamEntryLambda48(now) - total).absoluteValue * 200 / (start - total))
            .roundToInt()
            .div(200f),
        0f,
        1f,
    )


/**
 * The description defaults to the original text rather than the uppercased display text. Padding
 * comes after background, so the coloured shape includes the padding. Text stays on one line and
 * ends in an ellipsis when too long.
 */
@Composable
fun MultiStreamChip(
    content: String,
    modifier: Modifier = Modifier,
    color: Color = ArdPlayerColors.colorPrimaryLive,
    contentDescription: String = content,
) = Text(
    content.uppercase(),
    modifier
        .background(color, RoundedCornerShape(2.dp))
        .semantics { this.contentDescription = contentDescription }
        .padding(horizontal = 4.dp),
    ArdPlayerColors.colorLightest,
    fontSize = 12.sp,
    fontWeight = FontWeight.Black,
    lineHeight = 20.sp,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
)
