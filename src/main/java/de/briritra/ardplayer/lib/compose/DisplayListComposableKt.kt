package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.briritra.ardplayer.lib.model.DisplayNodeButton

@Composable
fun ComposeNodeButton(
  @PreviewParameter(DisplayNodePreviewButton::class)
  data: DisplayNodeButton,
  modifier: Modifier = Modifier
) {
  val hasIcon = !data.icon.isNullOrBlank()
  val hasEndIcon = !data.endIcon.isNullOrBlank()
  // The icon-only button is used only when there is a start icon, no end icon and blank content.
  // Any text or end icon falls through to the row layout below.
  if (hasIcon && !hasEndIcon && data.content.isBlank()) {
    IconButton(
      onClick = { data.click() },
      modifier = modifier.dpadFocusable(),
      enabled = !data.disabled,
    ) {
      // Non-null here, because hasIcon is false for a null icon.
      ArdPlayerIcon(data.icon!!, modifier, data.ariaLabel)
    }
  } else {
    val content: @Composable RowScope.() -> Unit = when {
      hasIcon || hasEndIcon -> {
        {
          Row(verticalAlignment = Alignment.CenterVertically) {
            if (hasIcon)
              ArdPlayerIcon(
                data.icon!!,
                modifier,
                data.ariaLabel,
                size = LocalDisplayListStyle.current.iconSizeButton
              )
            if (data.buttonStyle == "chromecastTarget") {
              Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
              ) {
                Text(
                  text = data.content,
                  fontSize = LocalDisplayListStyle.current.fontSizeButton,
                  fontWeight = if (data.primary && !data.pill) FontWeight.Bold else null,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 1
                )
                Row(
                  modifier = Modifier.alpha(0.8f),
                  verticalAlignment = Alignment.CenterVertically
                ) {
                  ArdPlayerIcon(icon = "ardplayer-icon-chromecast", size = 16.dp)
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
              Spacer(Modifier.weight(1f))
              ArdPlayerIcon(
                data.endIcon!!,
                modifier,
                data.ariaLabel,
                size = LocalDisplayListStyle.current.iconSizeButton
              )
            }
          }
        }
      }

      else -> {
        {
          Text(data.content)
        }
      }
    }
    val shape =
      if (data.pill)
        // CornerSize(Int) is a percentage, so 50 makes fully rounded pill ends.
        MaterialTheme.shapes.small.copy(CornerSize(50))
      else
        MaterialTheme.shapes.small.copy(CornerSize(0))
    // Only non-pill buttons with an end icon fill the width, so the weighted Spacer can push the
    // end icon to the far edge. All others keep an 8dp gap at the end.
    var mod = if (!data.pill && hasEndIcon) {
      modifier.fillMaxWidth(1f)
    } else {
      modifier.padding(end = 8.dp)
    }
    if (data.primary && data.pill) {
      // A side with an icon gets 2dp. A side without one gets half the icon size, so an
      // iconSizeButton of 24dp gives 12dp.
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
      val colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colors.onSurface)
      // Read here because MaterialTheme.colors can only be read in composition, and the drawBehind
      // lambda runs in the draw phase.
      val primaryColor = MaterialTheme.colors.primary
      // Pill buttons get an outline, primary ones a thick bottom border.
      if (data.pill) {
        mod = mod.border(
          width = 2.dp,
          color = colors.contentColor(enabled = !data.disabled).value,
          shape = MaterialTheme.shapes.small.copy(CornerSize(50))
        )
      } else if (data.primary) {
        mod = mod.drawBehind {
          val strokeWidth = 4.dp.toPx()
          // The line's centre sits half a stroke above the bottom edge, so the whole 4dp stroke
          // stays inside the bounds. At 2x density, a 96px button gets an 8px line centred at y =
          // 92.
          val y = size.height - strokeWidth / 2
          drawLine(
            color = primaryColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = strokeWidth
          )
        }
      }

      val contentPadding = if (!hasIcon && !hasEndIcon) {
        if (data.primary) {
          // Primary text-only buttons drop horizontal padding so the bottom line spans just the
          // text. The default vertical padding is kept.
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
