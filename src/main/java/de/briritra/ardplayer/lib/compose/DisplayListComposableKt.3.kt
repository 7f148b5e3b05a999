package de.briritra.ardplayer.lib.compose

import android.graphics.drawable.ColorDrawable
import android.util.Base64
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import de.briritra.ardplayer.lib.dpFloat
import de.briritra.ardplayer.lib.model.DisplayNodeTeaser
import kotlin.concurrent.fixedRateTimer

/**
 * Matches ".svg" at the very end, optionally followed by a query, in any case: "a.SVG?w=2"
 * matches, while "a.svg#x" and "a.svgz" do not.
 */
val SVG_URL_REGEX = "\\.svg(\\?.*)?$".toRegex(RegexOption.IGNORE_CASE)
/**
 * Group 1 is the image subtype, such as "svg+xml" in "data:image/svg+xml;base64,...", and group 2
 * is the Base64 payload up to the end.
 */
val DATA_URL_REGEX = "^data:image/([a-z+-]+);(?:charset:[a-z0-9-]+;)?base64,(.+)$".toRegex(RegexOption.IGNORE_CASE)

val SvgDecoderFactory by lazy { SvgDecoder.Factory() }

/**
 * Data URLs are handed to Coil as decoded bytes, and other strings as they are. The SVG decoder is
 * set when the subtype starts with "svg" or the URL ends in ".svg". Returns the same builder for
 * chaining.
 */
fun ImageRequest.Builder.dataWithDecoder(data: String): ImageRequest.Builder = run {
    val match = DATA_URL_REGEX.matchEntire(data)
    if (match != null) {
        val type = match.groupValues[1]
        // Base64.decode throws IllegalArgumentException on a malformed payload.
        data(Base64.decode(match.groupValues[2], Base64.DEFAULT))
        if (type.startsWith("svg")) {
            decoderFactory(SvgDecoderFactory)
        }
    } else {
        data(data)
        if (SVG_URL_REGEX.containsMatchIn(data)) {
            decoderFactory(SvgDecoderFactory)
        }
    }
    this
}

@Composable
fun ComposeNodeTeaser(
    @PreviewParameter(DisplayNodePreviewTeaser::class) it: DisplayNodeTeaser,
    modifier: Modifier = Modifier,
    width: Dp = 250.dp
) {
    // Image height for a 16:9 image plus room for the text below
    val teaserHeight = width / (16 / 9f) * 1.5f
    // The default width of 250 dp gives 250 / (16/9) ≈ 140.6 dp of image, and times 1.5 ≈ 210.9 dp
    // in total.
    val interactionSource = remember { MutableInteractionSource() }
    // Click and focus come after the outer 3 dp padding but before the inner 4 dp padding, so that
    // inner padding is part of the touch area. The ripple radius is the larger of height and
    // width, so it reaches every corner.
    Column(
        modifier
            .zIndex(1f)
            .padding(horizontal = 3.dp, vertical = 0.dp)
            .impression(it.id) { _ -> it.impression() }
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, radius = max(teaserHeight, width)),
                role = Role.Image
            ) {
                it.click()
            }
            .dpadFocusable(interactionSource)
            .padding(4.dp)
            .width(width)
            .height(teaserHeight)
    ) {
        Box {
            // Uses the application context so the image request does not hold the activity.
            val context = LocalContext.current.applicationContext
            AsyncImage(
                model = ImageRequest
                    .Builder(context)
                    .dataWithDecoder(it.image)
                    .transformations(listOf(RoundedCornersTransformation(4.dpFloat)))
                    .placeholder(ColorDrawable(MaterialTheme.colors.secondary.toArgb()))
                    .crossfade(true)
                    .build(),
                contentDescription = it.ariaLabel,
                modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f),
            )
            // A null or blank string draws no badge.
            it.availability?.takeIf { a -> a.isNotBlank() }?.run {
                Text(
                    this.uppercase(),
                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
                        .background(MaterialTheme.colors.primary, RoundedCornerShape(2.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
            it.duration?.takeIf { a -> a.isNotBlank() }?.run {
                Text(
                    this.uppercase(),
                    modifier = Modifier.padding(4.dp, 6.dp).align(Alignment.TopEnd),
                    color = MaterialTheme.colors.onPrimary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        Text(
            text = it.content,
            modifier = Modifier.padding(4.dp).width(width),
            color = MaterialTheme.colors.onSurface,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // With an empty list no line is drawn. ["A", "B"] shows "A | B", while screen readers get
        // "A B".
        it.byline?.takeIf { b -> b.isNotEmpty() }?.run {
            Text(
                text = this.joinToString(" | "),
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 4.dp).semantics {
                    contentDescription = this@run.joinToString(" ")
                },
                color = MaterialTheme.colors.onSurface.copy(alpha = .75f),
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
    if (it.timer != null) {
        val focusManager = LocalFocusManager.current
        // Without a key, the start value is read from the teaser only on first composition.
        var number by remember {
            mutableIntStateOf(it.timer!!)
        }
        var cancelled by remember { mutableStateOf(false) }
        // Keyed on the teaser id, so a new id disposes the old timer and starts a new one.
        DisposableEffect("timer_" + it.id) {
            // Counts down once per second and opens the teaser when it reaches zero
            val timer = fixedRateTimer(initialDelay = 1000L, period = 1000L) {
                // The flag is checked on each tick, so after a button press the timer stops itself
                // at its next tick at the latest.
                if (cancelled) {
                    cancel()
                } else {
                    number -= 1
                    // "<= 0" also fires for a start value of zero or below, once, one second after
                    // start. The panel stays hidden throughout because it needs number > 0.
                    if (number <= 0) {
                        cancel()
                        it.click()
                        focusManager.moveFocus(FocusDirection.Left)
                    }
                }
            }

            onDispose { timer.cancel() }
        }
        // Hides as soon as the count reaches zero or either button sets cancelled.
        AnimatedVisibility(visible = !cancelled && number > 0,
            enter = fadeIn() + expandHorizontally(),
            exit = fadeOut() + shrinkHorizontally()) {
            val lineColor = MaterialTheme.colors.onSurface.copy(alpha = .75f)
            Column(
                Modifier.zIndex(0f)
                    .padding(start = 6.dp, end = 14.dp)
                    .drawBehind {
                        val strokeWidth = 2.dp.toPx()
                        // Moving the line half a stroke in from the right edge keeps it fully
                        // inside. It runs from 25 % of the height to 3 % past the bottom.
                        val x = size.width - strokeWidth / 2

                        drawLine(
                            color = lineColor,
                            strokeWidth = strokeWidth,
                            start = Offset(x, size.height * .25f),
                            end = Offset(x, size.height * 1.03f)
                        )
                    }
                    .padding(end = 18.dp)
                    .width(width * .8f),
            ) {
                Text(
                    AnnotatedString.Builder().apply {
                        append("Nächste Folge startet in \n")
                        append(
                            AnnotatedString(
                                "$number Sekunden",
                                SpanStyle(
                                    color = MaterialTheme.colors.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                        )
                    }.toAnnotatedString(),
                    fontSize = 14.sp,
                    maxLines = 2
                )
                val buttonInteractionSource = remember { MutableInteractionSource() }
                // CornerSize(50) is 50 percent, which gives pill-shaped ends.
                val shape = MaterialTheme.shapes.small.copy(CornerSize(50))
                // Opens the teaser at once and sets cancelled, so the pending countdown neither
                // fires a second click nor stays visible.
                Button(
                    onClick = {
                        cancelled = true
                        it.click()
                        focusManager.moveFocus(FocusDirection.Left)
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        .dpadFocusable(buttonInteractionSource, MaterialTheme.shapes.small.copy(CornerSize(50)), true),
                    interactionSource = buttonInteractionSource,
                    shape = shape,
                    contentPadding =
                    PaddingValues(start = 2.dp, top = 0.dp, end = LocalDisplayListStyle.current.iconSizeButton / 2, bottom = 0.dp)
                ) {
                    Text("")
                }
                // Stops the countdown without opening the teaser, and moves focus right instead of
                // left.
                TextButton(
                    onClick = {
                        cancelled = true
                        focusManager.moveFocus(FocusDirection.Right)
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                        .dpadFocusable(shape = MaterialTheme.shapes.small.copy(CornerSize(50)))
                        .border(2.dp, MaterialTheme.colors.onSecondary, MaterialTheme.shapes.small.copy(CornerSize(50))),
                    contentPadding = ButtonDefaults.TextButtonContentPadding
                ) {
                    Text("")
                }
            }
        }
    }
}
