/*
 * Renders the player's display-list nodes as Compose UI: buttons, multi-stream entries, teasers
 * with an optional autoplay countdown, sliders and groups of selects. Each composable reads one
 * model object, turns its fields into layout and styling choices, and sends user actions back
 * through the model's callbacks such as click, valueChange and impression. Entry and teaser images
 * go through dataWithDecoder, which accepts both base64 data URLs and plain URLs and switches on
 * the shared SVG decoder when the type or extension says SVG. Styling comes from
 * LocalDisplayListStyle, ArdPlayerColors and the Material theme, and d-pad focus handling is added
 * with dpadFocusable. Time-driven state is held in remembered state: the live clock is updated by
 * a coroutine, and the teaser countdown by a timer tied to the composition.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Tab
import androidx.compose.material.TabPosition
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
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
import de.briritra.ardplayer.lib.model.DisplayNodeButton
import de.briritra.ardplayer.lib.model.DisplayNodeMultiStreamEntry
import de.briritra.ardplayer.lib.model.DisplayNodeSelect
import de.briritra.ardplayer.lib.model.DisplayNodeSelectGroup
import de.briritra.ardplayer.lib.model.DisplayNodeSlider
import de.briritra.ardplayer.lib.model.DisplayNodeTeaser
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Chooses one of three button forms from the model. A bare IconButton is used when there is only a
 * start icon and the content is blank. A filled Button is used when primary and pill are both set,
 * and a TextButton in every other case. The row content is built once as a lambda and shared by
 * both Button and TextButton, so icon, label and end icon are laid out the same way in both.
 */
@Composable
fun ComposeNodeButton(
  @PreviewParameter(DisplayNodePreviewButton::class)
  data: DisplayNodeButton,
  modifier: Modifier = Modifier
) {
  val hasIcon = !data.icon.isNullOrBlank()
  val hasEndIcon = !data.endIcon.isNullOrBlank()
  // This is the only case that drops the label. An end icon or any non-blank content falls through
  // to the full button path, and here the ariaLabel becomes the icon's description because there
  // is no text.
  if (hasIcon && !hasEndIcon && data.content.isBlank()) {
    IconButton(
      onClick = { data.click() },
      modifier = modifier.dpadFocusable(),
      enabled = !data.disabled,
    ) {
      // The !! is backed by hasIcon, which has already ruled out null and blank.
      ArdPlayerIcon(data.icon!!, Modifier, data.ariaLabel)
    }
  } else {
    // The lambda has RowScope as its receiver because Button and TextButton place their content in
    // a Row. That is what lets the end-icon branch below use weight.
    val content: @Composable RowScope.() -> Unit = when {
      hasIcon || hasEndIcon -> {
        {
          Row(verticalAlignment = Alignment.CenterVertically) {
            if (hasIcon)
              ArdPlayerIcon(
                data.icon!!,
                Modifier,
                data.ariaLabel,
                size = LocalDisplayListStyle.current.iconSizeButton
              )
            // The "chromecastTarget" style stacks the label above a smaller "Google Cast" caption.
            // The label is cut to one line with an ellipsis.
            if (data.buttonStyle == "chromecastTarget") {
              Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
              ) {
                // Bold is applied only to primary non-pill buttons, the same case that gets the
                // bottom line drawn further down.
                Text(
                  text = data.content,
                  fontSize = LocalDisplayListStyle.current.fontSizeButton,
                  fontWeight = if (data.primary && !data.pill) FontWeight.Bold else null,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 1
                )
                // The caption row is drawn at 80 % opacity, so it reads as secondary to the label.
                Row(
                  modifier = Modifier.alpha(0.8f),
                  verticalAlignment = Alignment.CenterVertically
                ) {
                  ArdPlayerIcon(iconClass = "ardplayer-icon-chromecast", size = 16.dp)
                  Text(
                    text = "Google Cast",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1
                  )
                }
              }
            } else {
              Text(
                text = data.content,
                fontSize = LocalDisplayListStyle.current.fontSizeButton
              )
            }
            if (hasEndIcon) {
              // The weighted Spacer pushes the end icon to the far edge. It only opens a gap when
              // the button is wider than its content, which the fillMaxWidth below provides for
              // non-pill buttons with an end icon.
              Spacer(Modifier.weight(1f))
              ArdPlayerIcon(
                data.endIcon!!,
                Modifier,
                data.ariaLabel,
                size = LocalDisplayListStyle.current.iconSizeButton
              )
            }
          }
        }
      }

      else -> {
        {
          // Without icons the content is a plain Text, so it uses the button's default text size
          // instead of fontSizeButton.
          Text(data.content)
        }
      }
    }
    // CornerSize(50) is a percentage, so pill corners are half the button height and the ends are
    // fully round, while CornerSize(0) gives square corners. The same shape is passed to
    // dpadFocusable so the focus outline follows the button's outline.
    val shape =
      if (data.pill)
        MaterialTheme.shapes.small.copy(CornerSize(50))
      else
        MaterialTheme.shapes.small.copy(CornerSize(0))
    // Non-pill buttons with an end icon stretch across the available width. All other buttons keep
    // their natural width and get 8 dp of trailing space.
    var mod = if (!data.pill && hasEndIcon) {
      modifier.fillMaxWidth(1f)
    } else {
      modifier.padding(end = 8.dp)
    }
    if (data.primary && data.pill) {
      // A side that has an icon gets only 2 dp of padding, and a side without one gets half the
      // icon size. For example, with iconSizeButton at 24 dp and only a start icon, the padding is
      // 2 dp at the start and 12 dp at the end.
      val contentPadding = PaddingValues(
        start = if (hasIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
        top = 0.dp,
        end = if (hasEndIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
        bottom = 0.dp
      )
      Button(
        onClick = { data.click() },
        modifier = mod.dpadFocusable(shape = shape),
        enabled = !data.disabled,
        shape = shape,
        contentPadding = contentPadding,
        content = content
      )
    } else {
      // Text buttons use onSurface as their content colour instead of the default primary, and the
      // pill outline below takes the same colour.
      val colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.onSurface)
      // Read here because the drawBehind lambda runs in draw scope, where the composable
      // MaterialTheme accessor cannot be called.
      val primaryColor = MaterialTheme.colors.primary
      // Pill buttons get an outline, primary ones a thick bottom border.
      if (data.pill) {
        // The outline colour comes from the button colours at the current enabled state, so a
        // disabled pill's outline follows its disabled content colour.
        mod = mod.border(
          width = 2.dp,
          color = colors.contentColor(enabled = !data.disabled).value,
          shape = MaterialTheme.shapes.small.copy(CornerSize(50))
        )
      } else if (data.primary) {
        mod = mod.drawBehind {
          // The line's centre sits half a stroke above the bottom edge, so the whole 4 dp stroke
          // stays inside the button. For example, at density 2 the stroke is 8 px, and on a 96 px
          // tall button the line is drawn at y = 92.
          val strokeWidth = 4.dp.toPx()
          val y = size.height - strokeWidth / 2
          drawLine(
            color = primaryColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
          )
        }
      }

      // Text-only primary buttons drop their horizontal padding but keep Material's default top
      // and bottom padding. Text-only secondary buttons use the standard text-button padding, and
      // buttons with icons use the same asymmetric padding as the filled pill.
      val contentPadding = if (!hasIcon && !hasEndIcon) {
        if (data.primary) {
          PaddingValues(
            start = 0.dp,
            top = ButtonDefaults.ContentPadding.calculateTopPadding(),
            end = 0.dp,
            bottom = ButtonDefaults.ContentPadding.calculateBottomPadding(),
          )
        } else {
          ButtonDefaults.TextButtonContentPadding
        }
      } else {
        PaddingValues(
          start = if (hasIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
          top = 0.dp,
          end = if (hasEndIcon) 2.dp else LocalDisplayListStyle.current.iconSizeButton / 2,
          bottom = 0.dp
        )
      }
      // widthIn(min = 1.dp) gives the button a non-zero minimum width. Material applies its 64 dp
      // default minimum width through defaultMinSize only when the incoming minimum is zero, so
      // this keeps short labels at their own width.
      TextButton(
        onClick = { data.click() },
        modifier = mod.widthIn(min = 1.dp).dpadFocusable(shape = shape),
        enabled = !data.disabled,
        colors = colors,
        contentPadding = contentPadding,
        content = content
      )
    }
  }
}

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
    // One interaction source is shared by clickable and dpadFocusable, so press and focus
    // indications follow the same interactions.
    val interactionSource = remember { MutableInteractionSource() }
    // Instant.parse expects an ISO-8601 instant and throws on anything else. Only endTime is
    // checked for blank, and a blank endTime means the entry has no end.
    val startTimeInstant = remember(entry.startTime) { Instant.parse(entry.startTime) }
    // The start time is converted to the device's time zone once; the label below uses only its
    // hour and minute.
    val startTime = remember(entry.startTime) { startTimeInstant.toLocalDateTime(TimeZone.currentSystemDefault()).time }
    val endTimeInstant = remember(entry.endTime) { if (entry.endTime.isNotBlank()) Instant.parse(entry.endTime) else null }

    // The clock is held in a MutableState, so every derived state below recomputes when the loop
    // writes a new instant.
    val currentTime = remember { mutableStateOf(Clock.System.now()) }
    // Refresh the current time every half second
    LaunchedEffect(startTimeInstant) {
        // The loop runs until the effect leaves composition or startTimeInstant changes; either
        // one cancels the coroutine while it is suspended in delay.
        while (true) {
            delay(500)
            currentTime.value = Clock.System.now()
        }
    }

    // With structural equality, readers are notified only when the Boolean actually flips, so the
    // half-second ticks alone do not recompose the chip colour. Live means strictly after the
    // start: at exactly the start the difference is zero, which is not positive.
    val isLive = remember {
        derivedStateOf(structuralEqualityPolicy()) {
            (currentTime.value - startTimeInstant).isPositive()
        }
    }

    // Within the last hour before the start, the label is formattedTimeOffsetString. Further ahead
    // it is "Um HH:mm Uhr", and from the start on it is "Seit HH:mm Uhr". For example, with a
    // start at 20:05 local time: at 19:30 the difference is −35 min, so the offset string is
    // shown; at 18:00 it is −125 min, giving "Um 20:05 Uhr"; at 20:10 it gives "Seit 20:05 Uhr".
    val relativeTime = remember {
        derivedStateOf(structuralEqualityPolicy()) {
            val diff = (currentTime.value - startTimeInstant)
            if (diff.inWholeSeconds < 0 && diff.absoluteValue.inWholeSeconds < 3600) {
                diff.formattedTimeOffsetString
            } else {
                "${if (diff.inWholeSeconds >= 0) "Seit" else "Um"} ${startTime.hour.toString().padStart(2, '0')}:${startTime.minute.toString().padStart(2, '0')} Uhr"
            }
        }
    }

    // Progress is the elapsed share of the start-to-end span. For example, with a start at 20:00,
    // an end at 22:00 and the time now 20:30, it is 30 / 120 = 0.25. Without an end time it stays
    // 0. Before the start the value is negative, but the bar is only drawn once the entry is live.
    val progress = remember {
        if (endTimeInstant == null) {
            derivedStateOf { 0f }
        } else {
            derivedStateOf(structuralEqualityPolicy()) {
                (currentTime.value.toEpochMilliseconds() - startTimeInstant.toEpochMilliseconds()).toFloat() /
                        (endTimeInstant.toEpochMilliseconds() - startTimeInstant.toEpochMilliseconds()).toFloat()
            }
        }
    }

    // The background, ripple and focus outline are applied before the inner 16 dp padding, so the
    // whole card reacts to clicks. The height parameter applies to the padded content, which makes
    // the card 32 dp taller than height. Selected entries get the colorTertiaryDark background,
    // and the ripple radius is the larger of height and width so it can cover the card.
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
        // The image is square at full row height, because aspectRatio with
        // matchHeightConstraintsFirst takes the height first. A colorTertiary placeholder is shown
        // until the image loads, and the request uses the application context.
        if (entry.image.isNotBlank()) {
            val ctx = LocalContext.current
            AsyncImage(
                model = ImageRequest.Builder(ctx.applicationContext).dataWithDecoder(entry.image).transformations(
                    listOf(
                        RoundedCornersTransformation(4.dpFloat),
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
        // The weighted Box takes the remaining row width and the full height, so the progress bar
        // can be aligned to its bottom edge below the text column.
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
                    MultiStreamChip(
                        content = "LIVE",
                        contentDescription = "Live",
                        modifier = Modifier.padding(end = 4.dp)
                    )
                    // The second chip shows the relative time label and switches to
                    // colorPrimaryLive once the entry is live.
                    MultiStreamChip(
                        content = relativeTime.value,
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
                            // Marking the title as a heading lets screen readers jump from entry
                            // to entry by heading.
                            heading()
                        }
                )
            }

            // The bar needs both an end time and a started entry. The inner box fills the progress
            // fraction of a 30 % translucent track.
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

/**
 * Matches ".svg" at the end of a URL, optionally followed by a query string, ignoring case. For
 * example, "a/b.SVG?x=1" matches, but "a/b.svg#f" does not because nothing may follow except the
 * query.
 */
val SVG_URL_REGEX = "\\.svg(\\?.*)?$".toRegex(RegexOption.IGNORE_CASE)
/**
 * Splits a base64 data URL into the image subtype (group 1, for example "png" or "svg+xml") and
 * the payload (group 2). Data URLs without ";base64," do not match and are passed on unchanged as
 * plain data.
 */
val DATA_URL_REGEX = "^data:image/([a-z+-]+);(?:charset:[a-z0-9-]+;)?base64,(.+)$".toRegex(RegexOption.IGNORE_CASE)

/**
 * One SvgDecoder.Factory is created on first use and shared by every request that needs it.
 */
val SvgDecoderFactory by lazy { SvgDecoder.Factory() }

/**
 * Returns the same builder, so the call can sit inside a builder chain. A data URL is decoded to a
 * ByteArray here, and the loader receives those bytes rather than the string; Android's
 * Base64.decode throws IllegalArgumentException on malformed input. SVG is detected from an "svg"
 * subtype prefix for data URLs and from the file extension otherwise.
 */
fun ImageRequest.Builder.dataWithDecoder(data: String): ImageRequest.Builder = run {
    val match = DATA_URL_REGEX.matchEntire(data)
    if (match != null) {
        val type = match.groupValues[1]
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

/**
 * Draws a teaser card with an image, availability and duration badges, a title and a byline. When
 * the teaser has a timer, it also shows a countdown panel next to the card that opens the teaser
 * when the countdown ends. The card reports impressions and clicks through the teaser's callbacks,
 * and the countdown is driven by a background timer that stops on cancel, on completion or when
 * the effect is disposed.
 */
@Composable
fun ComposeNodeTeaser(
    @PreviewParameter(DisplayNodePreviewTeaser::class) teaser: DisplayNodeTeaser,
    modifier: Modifier = Modifier,
    width: Dp = 250.dp
) {
    // Image height for a 16:9 image plus room for the text below
    val teaserHeight = width / (16 / 9f) * 1.5f
    // With the default 250 dp width, the card's content height is 250 × 9 / 16 × 1.5 ≈ 210.9 dp,
    // of which the image takes 140.6 dp.
    val interactionSource = remember { MutableInteractionSource() }
    // The 3 dp horizontal padding lies outside the click and focus area, while the 4 dp padding
    // lies inside it. zIndex 1 keeps the card drawn above the countdown panel, which has zIndex 0,
    // where the two overlap. The impression lambda ignores its argument and calls
    // teaser.impression() for this id.
    Column(
        modifier
            .zIndex(1f)
            .padding(horizontal = 3.dp, vertical = 0.dp)
            .impression(teaser.id) { _ -> teaser.impression() }
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, radius = max(teaserHeight, width)),
                role = Role.Image
            ) {
                teaser.click()
            }
            .dpadFocusable(interactionSource)
            .padding(4.dp)
            .width(width)
            .height(teaserHeight)
    ) {
        Box {
            val context = LocalContext.current.applicationContext
            AsyncImage(
                model = ImageRequest
                    .Builder(context)
                    .dataWithDecoder(teaser.image)
                    .transformations(listOf(RoundedCornersTransformation(4.dpFloat)))
                    .placeholder(ColorDrawable(MaterialTheme.colors.secondary.toArgb()))
                    .crossfade(true)
                    .build(),
                contentDescription = teaser.ariaLabel,
                modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f),
            )
            // The availability badge is shown at the top left only when its text is not blank,
            // uppercased and on a primary-coloured background. The duration at the top right below
            // it has no background.
            teaser.availability?.takeIf { a -> a.isNotBlank() }?.run {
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
            teaser.duration?.takeIf { a -> a.isNotBlank() }?.run {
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
        // The title wraps to at most two lines within the card width.
        Text(
            text = teaser.content,
            modifier = Modifier.padding(4.dp).width(width),
            color = MaterialTheme.colors.onSurface,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // Byline parts are joined with " | " on screen. The content description joins them with
        // plain spaces instead, so the separator is not part of what is read.
        teaser.byline?.takeIf { b -> b.isNotEmpty() }?.run {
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
    // The countdown's start value is taken from teaser.timer once, and later changes to
    // teaser.timer are not picked up while the state is remembered.
    if (teaser.timer != null) {
        val focusManager = LocalFocusManager.current
        var secondsLeft by remember {
            mutableIntStateOf(teaser.timer!!)
        }
        var cancelled by remember { mutableStateOf(false) }
        // The effect is keyed by the teaser id, so a new id disposes the old timer and starts a
        // fresh one. The cancelled flag is only checked on the next tick, so a cancel from the
        // buttons stops the timer within a second, while onDispose stops it at once.
        DisposableEffect("timer_" + teaser.id) {
            // Counts down once per second and opens the teaser when it reaches zero
            val timer = fixedRateTimer(initialDelay = 1000L, period = 1000L) {
                if (cancelled) {
                    cancel()
                } else {
                    // For example, with timer = 5, the ticks at 1 s through 5 s set secondsLeft to
                    // 4, 3, 2, 1 and 0, and the teaser opens at the fifth tick.
                    secondsLeft -= 1
                    // "<= 0" also fires for a start value of zero or below, once, one second after
                    // start. The panel stays hidden throughout because it needs secondsLeft > 0.
                    if (secondsLeft <= 0) {
                        cancel()
                        teaser.click()
                        focusManager.moveFocus(FocusDirection.Left)
                    }
                }
            }

            onDispose { timer.cancel() }
        }
        // The panel is shown only while the countdown is running and has not been cancelled. It
        // fades and expands horizontally on entry and shrinks on exit.
        AnimatedVisibility(visible = !cancelled && secondsLeft > 0,
            enter = fadeIn() + expandHorizontally(),
            exit = fadeOut() + shrinkHorizontally()) {
            // The colour is read during composition, because the drawBehind lambda cannot call
            // MaterialTheme.
            val lineColor = MaterialTheme.colors.onSurface.copy(alpha = .75f)
            // The separator is drawn at the panel's right edge, from 25 % of its height down to 3
            // % past the bottom. The end padding of 18 dp added after drawBehind keeps the text
            // clear of the line, and the panel is 80 % of the card width.
            Column(
                Modifier.zIndex(0f)
                    .padding(start = 6.dp, end = 14.dp)
                    .drawBehind {
                        val strokeWidth = 2.dp.toPx()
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
                // The seconds count is a separate span in primary colour and SemiBold. The line
                // break after "in" puts it on the second of the two allowed lines.
                Text(
                    AnnotatedString.Builder().apply {
                        append("Nächste Folge startet in \n")
                        append(
                            AnnotatedString(
                                "$secondsLeft Sekunden",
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
                val shape = MaterialTheme.shapes.small.copy(CornerSize(50))
                // Sets cancelled, so the panel hides and the timer stops on its next tick, then
                // opens the teaser at once and moves focus left, the same focus step as the
                // automatic start.
                Button(
                    onClick = {
                        cancelled = true
                        teaser.click()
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
                // Only sets cancelled and moves focus right. The panel hides, and the teaser is
                // not opened.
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

/**
 * Holds the slider position in local float state, seeded from data.initial and reset whenever a
 * different data object arrives. Every drag step updates the state and calls valueChange with
 * true; the release callback reports with false. The slider is disabled only when disabled is
 * true, so null counts as enabled.
 */
@Composable
fun ComposeNodeSlider(
    @PreviewParameter(DisplayNodePreviewSlider::class) data: DisplayNodeSlider,
    modifier: Modifier = Modifier,
) {
    val state = remember(data) { mutableFloatStateOf(data.initial.toFloat()) }

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Optional icons sit on either side of the slider and are shown only when the string is
        // not blank.
        data.icon?.let {
            if (it.isNotBlank()) {
                ArdPlayerIcon(it, Modifier.presentationOnly())
            }
        }

        Slider(
            value = state.floatValue,
            onValueChange = { newValue ->
                state.floatValue = newValue
                data.valueChange(newValue.toDouble(), true)
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .semantics {
                    // The description is "ariaLabel: content" or, when ariaLabel is null or blank,
                    // just the trimmed content. For example, ariaLabel "Lautstärke" with content "
                    // 50 % " gives "Lautstärke: 50 %".
                    contentDescription = (
                        if (data.ariaLabel.isNullOrBlank()) {
                            ""
                        } else {
                            data.ariaLabel + ": "
                        }
                        ) + data.content.trim()
                },
            enabled = data.disabled != true,
            valueRange = data.min.toFloat()..data.max.toFloat(),
            // Reports the final position once the user stops dragging
            onValueChangeFinished = { data.valueChange(state.floatValue.toDouble(), false) },
        )

        data.endIcon?.let {
            if (it.isNotBlank()) {
                ArdPlayerIcon(it, Modifier.presentationOnly())
            }
        }
    }
}


// Shows the selects of a group side by side on TV, otherwise as tabs above a pager.
@Composable
fun ComposeNodeSelectGroup(
    group: DisplayNodeSelectGroup,
    modifier: Modifier = Modifier
) {
    // Whether the device is a TV decides between the side-by-side layout and the tabs with a
    // pager.
    val systemConfig = LocalSystemConfig.current

    // Only DisplayNodeSelect children are shown, and any other child type is dropped. The list is
    // rebuilt when the children list changes.
    val selects = remember(group.children) {
        group.children
            .filterIsInstance<DisplayNodeSelect>()
    }

    if (systemConfig.isTV) {

        // On TV, each select becomes an equal-width column with its title and a vertically
        // scrolling button list, with 12 dp between columns.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {

            for (select in selects) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1F)
                        .semantics(false) {
                            isTraversalGroup = true
                            paneTitle =
                                if (select.ariaLabel.isNullOrBlank()) select.content else select.ariaLabel
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // The visible title is removed from semantics because the column's pane title
                    // already carries it.
                    Text(
                        select.content,
                        modifier = Modifier.clearAndSetSemantics { },
                        fontWeight = FontWeight.SemiBold,
                        fontSize = LocalDisplayListStyle.current.fontSizesHeading[0],
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    ComposeNodeSelectAsButtonList(
                        select, Modifier
                            .fillMaxWidth()
                            .weight(1F)
                            .verticalScroll(rememberScrollState())
                    )
                }
            }
        }

    } else {
        // The page count lambda reads selects.size, so the pager follows the filtered list.
        val pagerState = rememberPagerState { selects.size }


        // This index links the tabs and the pager, and the two effects below keep them in step in
        // both directions.
        var selectedTabIndex by remember { mutableIntStateOf(0) }

        // The selected tab is marked with a 4 dp primary-coloured indicator, and the empty divider
        // lambda removes the default divider line.
        TabRow(
            selectedTabIndex = selectedTabIndex,
            modifier = modifier.padding(bottom = LocalDisplayListStyle.current.paddingV),
            backgroundColor = Color.Transparent,
            contentColor = MaterialTheme.colors.onSurface,
            indicator = { tabPositions: List<TabPosition> ->

                TabRowDefaults.Indicator(
                    Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                    height = 4.dp,
                    color = MaterialTheme.colors.primary
                )
            },
            divider = {

            },
            tabs = {
                selects.forEachIndexed { index, select ->
                    Tab(selected = index == selectedTabIndex,
                        onClick = {
                            selectedTabIndex = index
                        },
                        text = { Text(select.content) })
                }
            })

        // Tapping a tab changes the index, which restarts this effect and animates the pager to
        // that page.
        LaunchedEffect(selectedTabIndex) {
            pagerState.animateScrollToPage(selectedTabIndex)
        }
        // A swipe is written back to the tab only once scrolling has stopped. Writing intermediate
        // pages during the animation started above would change the index and restart that
        // animation.
        LaunchedEffect(pagerState.currentPage, pagerState.isScrollInProgress) {
            if (!pagerState.isScrollInProgress) {
                selectedTabIndex = pagerState.currentPage
            }
        }
        // Each page shows one select as a vertically scrolling button list.
        HorizontalPager(modifier = modifier,
            state = pagerState,
            pageContent = {
                ComposeNodeSelectAsButtonList(
                    selects[it], Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                )
            })
    }

}
