package de.briritra.ardplayer.lib.compose

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.model.DisplayNodeByline
import de.briritra.ardplayer.lib.model.DisplayNodeCheckbox
import de.briritra.ardplayer.lib.model.DisplayNodeChip
import de.briritra.ardplayer.lib.model.DisplayNodeHeading
import de.briritra.ardplayer.lib.model.DisplayNodeParagraph

@SuppressLint("ModifierFactoryUnreferencedReceiver")
@Composable
fun ComposeNodeChip(
    @PreviewParameter(DisplayNodePreviewChip::class) chip: DisplayNodeChip,
    modifier: Modifier = Modifier,
) {
    // The outer padding lies outside the rounded background and spaces neighbouring chips. The
    // inner padding lies inside it, so the text keeps 3dp/1dp of room within the pill.
    Text(
        text = chip.parseContent { it.uppercase() },
        modifier =
            modifier
                .padding(horizontal = 2.dp, vertical = 2.dp)
                .background(
                    shape = RoundedCornerShape(2.dp),
                    color =
                        when (chip.highlight) {
                            true -> MaterialTheme.colors.primary
                            // Non-highlighted chips use onSurface at 20% alpha, so they stay muted
                            // on light and dark surfaces.
                            false -> MaterialTheme.colors.onSurface.copy(alpha = 0.2f)
                        },
                ).semantics {
                    // The description is set only when ariaLabel is non-null; otherwise
                    // accessibility services read the visible uppercased text.
                    chip.ariaLabel?.also { contentDescription = it }
                }.padding(horizontal = 3.dp, vertical = 1.dp),
        fontWeight = FontWeight.Black,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}

@SuppressLint("ModifierFactoryUnreferencedReceiver")
@Composable
fun ComposeNodeHeading(
    @PreviewParameter(DisplayNodePreviewHeading::class) heading: DisplayNodeHeading,
    modifier: Modifier = Modifier,
    first: Boolean = false,
) {
    // Heading level 1 maps to the first size; levels beyond the list use the last size
    val fontSize = LocalDisplayListStyle.current.fontSizesHeading[maxOf(0, minOf(heading.level - 1, LocalDisplayListStyle.current.fontSizesHeading.size - 1))]
    Text(
        text = heading.content,
        modifier =
            when (first) {
                // Both branches mark the text as a heading, so screen readers can jump between
                // headings.
                false -> modifier.semantics { heading() }
                // Only the first heading gets top space, at 0.8× its font size. For example, a
                // 20sp heading gets 16dp.
                true ->
                    modifier
                        .semantics { heading() }
                        .padding(top = (fontSize.value * 0.8).dp)
            },
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}

@SuppressLint("ModifierFactoryUnreferencedReceiver")
@Composable
fun ComposeNodeByline(
    @PreviewParameter(DisplayNodePreviewByline::class) byline: DisplayNodeByline,
    modifier: Modifier = Modifier,
) {
    Text(
        text = byline.parseContent(),
        modifier =
            modifier
                .padding(horizontal = 3.dp, vertical = 3.dp)
                .semantics {
                    // The spoken label joins ariaLabel with the trimmed raw content, not the
                    // parsed text. For example, "Source" and " News " become "Source: News".
                    byline.ariaLabel?.also { contentDescription = it + ": " + byline.content.trim() }
                },
        color = MaterialTheme.colors.onSurface.copy(alpha = 0.75f),
    )
}

@SuppressLint("ModifierFactoryUnreferencedReceiver")
@Composable
fun ComposeNodeParagraph(
    @PreviewParameter(DisplayNodePreviewParagraph::class) paragraph: DisplayNodeParagraph,
    modifier: Modifier = Modifier,
) {
    Text(
        text = paragraph.parseContent(),
        modifier = modifier,
    )
}

@Composable
fun ComposeNodeCheckbox(
    checkbox: DisplayNodeCheckbox,
    modifier: Modifier = Modifier,
) {
    Text(
        text = "Checkbox(" + checkbox.content + ")",
        modifier = modifier,
    )
}
