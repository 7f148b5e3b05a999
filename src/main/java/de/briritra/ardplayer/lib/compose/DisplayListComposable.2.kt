package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.compose.layouts.FlowRow
import de.briritra.ardplayer.lib.model.DisplayNodeBase
import de.briritra.ardplayer.lib.model.DisplayNodeButton
import de.briritra.ardplayer.lib.model.DisplayNodeByline
import de.briritra.ardplayer.lib.model.DisplayNodeCheckbox
import de.briritra.ardplayer.lib.model.DisplayNodeChip
import de.briritra.ardplayer.lib.model.DisplayNodeHContainer
import de.briritra.ardplayer.lib.model.DisplayNodeHeading
import de.briritra.ardplayer.lib.model.DisplayNodeJumpmark
import de.briritra.ardplayer.lib.model.DisplayNodeMultiStreamEntry
import de.briritra.ardplayer.lib.model.DisplayNodeParagraph
import de.briritra.ardplayer.lib.model.DisplayNodeScrollingHContainer
import de.briritra.ardplayer.lib.model.DisplayNodeSelect
import de.briritra.ardplayer.lib.model.DisplayNodeSelectGroup
import de.briritra.ardplayer.lib.model.DisplayNodeSlider
import de.briritra.ardplayer.lib.model.DisplayNodeTeaser
import de.briritra.ardplayer.lib.model.DisplayNodeTextInput
import de.briritra.ardplayer.lib.model.DisplayNodeUpdatingVContainer
import de.briritra.ardplayer.lib.model.DisplayNodeVContainer
import de.briritra.ardplayer.lib.chunkedBy

// 0: node can share a flow row with neighbouring nodes of mode 0, 2: node is laid out on its own
val DisplayNodeBase.displayMode: Int get() = when(this) {
    is DisplayNodeByline,
    is DisplayNodeChip -> 0
    is DisplayNodeButton -> if (pill || !endIcon.isNullOrBlank()) 0 else 2
    is DisplayNodeCheckbox,
    is DisplayNodeTextInput -> 0
    is DisplayNodeParagraph,
    is DisplayNodeHeading,
    is DisplayNodeSelect,
    is DisplayNodeSlider,
    is DisplayNodeTeaser,
    is DisplayNodeJumpmark,
    is DisplayNodeMultiStreamEntry,
    is DisplayNodeSelectGroup,
    is DisplayNodeHContainer,
    is DisplayNodeScrollingHContainer,
    is DisplayNodeVContainer,
    is DisplayNodeUpdatingVContainer -> 2
}

@Composable
fun ComposeDisplayNodes(nodes: Array<DisplayNodeBase>) {
    // Vertical padding is halved because neighbouring groups each add their half, so two groups
    // sit a full paddingV apart (16.dp gives 8.dp above and below each group, 16.dp between
    // groups).
    val defaultModifier = Modifier.fillMaxWidth().padding(horizontal = localDisplayListStyle.current.paddingH, vertical = localDisplayListStyle.current.paddingV/2)

    var itemsProcessed = 0
    // Runs of mode-0 nodes are grouped into one flow row, every mode-2 node starts its own group
    nodes.asSequence()
        .chunkedBy { cur, next -> cur.displayMode != next.displayMode || next.displayMode == 2 }
        .forEach {
        // Only the first group is composed with secondary false.
        val secondary = itemsProcessed > 0
        itemsProcessed++

        if (it.size == 1) {
            // A lone mode-0 node also reaches this branch, so it is laid out without a FlowRow.
            val node = it.first()
            // A scrolling container gets no horizontal padding. A button gets no fillMaxWidth, so
            // it keeps its own width.
            val modifier = if (node is DisplayNodeScrollingHContainer) Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = localDisplayListStyle.current.paddingV/2)
            else if (node is DisplayNodeButton) Modifier.padding(horizontal = localDisplayListStyle.current.paddingH, vertical = localDisplayListStyle.current.paddingV/2)
            else defaultModifier
            ComposeNodeBase(node, secondary, modifier)

        } else {
            FlowRow(
                modifier = defaultModifier,
            ) {
                // This is reset for each row, so a separator is never placed across two groups.
                var lastItem: DisplayNodeBase? = null
                it.forEach { node ->
                    // separator between two consecutive bylines
                    if (node is DisplayNodeByline && lastItem is DisplayNodeByline) ComposeNodeBase(
                        DisplayNodeByline("|", null, null, null, false),
                        false,
                        Modifier.presentationOnly()
                    )
                    // Nodes inside a flow row always get secondary false and no extra modifier.
                    ComposeNodeBase(node, false)
                    lastItem = node
                }
            }
        }
    }
}

/**
 * The title is limited to one line with an ellipsis and is marked as a heading for accessibility.
 */
@Composable
fun DisplayListTitle(@PreviewParameter(LoremIpsum::class, 3) content: String, modifier: Modifier = Modifier) =
    Text(text = content, modifier = modifier.semantics { heading() }, fontWeight = FontWeight.SemiBold, fontSize = localDisplayListStyle.current.fontSizeTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
