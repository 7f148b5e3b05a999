package de.briritra.ardplayer.lib.compose

import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.max
import androidx.compose.ui.zIndex

import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation

import de.briritra.ardplayer.lib.getDpFloat
import de.briritra.ardplayer.lib.model.DisplayNodeJumpmark

/**
 * Draws one jump-mark row: its highlight, image, title, subtitle and gutter icon.
 */
@Composable
fun ComposeNodeJumpmark(
    @PreviewParameter(DisplayNodePreviewJumpmark::class) it: DisplayNodeJumpmark,
    modifier: Modifier = Modifier,
    cornerSize: Dp =  4.dp,
    cellHeight: Dp =  60.dp,
    devModeSize: Dp =  250.dp,
) {
    // The same source feeds both clickable and dpadFocusable, so the ripple and the D-pad focus
    // drawing follow one press and focus state.
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current

    // Modifier order matters here. The selection background comes before the outer padding, so it
    // fills the whole row. The ripple, focus outline and EPG border are drawn inside that inset.
    // The 60dp height applies inside the final 4dp padding. A null isSelected or isEPG counts as
    // false.
    Row(
        modifier = modifier
                .zIndex(1f)
        .then(
                if(it.isSelected == true)
                    Modifier.background(
                        MaterialTheme.colors.onSurface.copy(0.2f))
                else Modifier
            )
        .padding(horizontal = 3.dp, vertical = 2.dp)
        .clickable(
            onClick = it::click,
            role = Role.Button,
            indication = ripple(
                bounded = true,
                radius = max(cellHeight, devModeSize)
            ),
            interactionSource = interactionSource,
        )
        .dpadFocusable(
            interactionSource = interactionSource,
            shape = RoundedCornerShape(cornerSize)
        )
        .then(
            if (it.isEPG == true)
                Modifier.border(
                    width = 2.dp,
                    color = MaterialTheme.colors.onSurface.copy(0.4f),
                    shape = RoundedCornerShape(cornerSize)
                )
            else Modifier
        )
        .padding(4.dp)
        .fillMaxWidth()
        .height(cellHeight),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // The fixed 58dp width keeps the image and text in line across rows, even when a row has
        // no highlight icon or time.
        Column(
            modifier = Modifier.width(58.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            it.highlightIconUrl?.let { hiUrl ->
                if (hiUrl.isNotBlank()) AsyncImage(
                    model = ImageRequest.Builder(context.applicationContext)
                        .dataWithDecoder(hiUrl)
                        .build(),
                    contentDescription = it.highlightIconA11yDescription,
                    modifier = Modifier
                        .size(40.dp)
                )
            }

            it.highlightTime?.let { hiTime ->
                if (hiTime.isNotBlank()) Text(
                    text = hiTime
                )
            }

        }

        // A null or blank image leaves no slot, and the text moves up next to the highlight
        // column.
        it.image?.let { image ->
            if (image.isNotBlank())
                AsyncImage(
                    model = ImageRequest.Builder(context.applicationContext)
                        .dataWithDecoder(image)
                        .transformations(listOf(RoundedCornersTransformation(getDpFloat(4))))
                        .placeholder(ColorDrawable(MaterialTheme.colors.secondary.toArgb()))
                        .crossfade(true)
                        .build(),
                    contentDescription = it.ariaLabel,
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(ratio = 16 / 9f, matchHeightConstraintsFirst = true)
                        .padding(start = 4.dp, top = 4.dp, bottom = 4.dp)
                )
        }

        // This column takes all leftover width, which pushes the gutter icon to the far end.
        Column(
            modifier = Modifier
                .weight(1f, true)
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            val content = it.content
            val subtitle = it.subtitle

            if (content.isNotBlank())
                // Marked as a heading so screen-reader users can jump from row to row.
                Text(
                    text = content,
                    modifier = Modifier.semantics { heading() },
                    color = MaterialTheme.colors.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if(subtitle.isNullOrBlank()) 2 else 1
                )

            if (!subtitle.isNullOrBlank())
                Text(
                    text = subtitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if(content.isBlank()) 2 else 1
                )

        }

        it.gutterIconUrl?.let { gUrl ->
            if (gUrl.isNotBlank()) AsyncImage(
                model = ImageRequest.Builder(context.applicationContext)
                    .dataWithDecoder(gUrl)
                    .build(),
                contentDescription = it.gutterIconA11yDescription,
                modifier = Modifier
                    .size(40.dp).padding(4.dp)
            )
        }
    }

}
