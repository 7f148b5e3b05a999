package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import de.briritra.ardplayer.lib.compose.layouts.FlowRow
import de.briritra.ardplayer.lib.compose.layouts.MainAxisAlignment
import de.briritra.ardplayer.lib.getDpFloat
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

/**
 * Static local, so a new provided value recomposes the whole subtree; without a provider the
 * default SystemConfig() is used.
 */
private val LocalSystemConfig = staticCompositionLocalOf { SystemConfig() }

// Renders a display node by its concrete type; a node that requests focus is scrolled into view
// (and on TV additionally asked for focus).
@Composable
fun ComposeNodeBase(it: DisplayNodeBase, notFirst: Boolean, modifier: Modifier = Modifier) {
    val modifier2 = if (it.isFocusRequested) {
        if (LocalSystemConfig.current.isTV) {
            val focusRequester = remember { FocusRequester() }
            LaunchedEffect(it) {
                focusRequester.requestFocus()
            }
        }
        val bringIntoViewRequester = remember { BringIntoViewRequester() }
        val conf = LocalConfiguration.current
        // Keyed on the node, so the scroll runs again only when a different node instance arrives,
        // not on every recomposition.
        LaunchedEffect(it) {
            // The rect is relative to this node, starts at its top and spans one screen height, so
            // scrolling tries to show that much below the node, not just the node's own bounds.
            bringIntoViewRequester.bringIntoView(rect = Rect(0f, 0f, 0f, conf.screenHeightDp.getDpFloat()))
        }
        modifier.bringIntoViewRequester(bringIntoViewRequester)
    } else modifier
    // Used as a statement with no else branch, so a node type not listed here renders nothing.
    when (it) {
        is DisplayNodeByline       -> ComposeNodeByline(it, modifier2)
        is DisplayNodeChip         -> ComposeNodeChip(it, modifier2)
        is DisplayNodeParagraph    -> ComposeNodeParagraph(it, modifier2)
        is DisplayNodeHeading      -> ComposeNodeHeading(it, modifier2, notFirst)
        is DisplayNodeButton       -> ComposeNodeButton(it, modifier2)
        is DisplayNodeCheckbox     -> ComposeNodeCheckbox(it, modifier2)
        is DisplayNodeTextInput    -> ComposeNodeTextInput(it, modifier2)
        is DisplayNodeTeaser       -> ComposeNodeTeaser(it, modifier2)
        is DisplayNodeJumpmark     -> ComposeNodeJumpmark(it, modifier2)
        is DisplayNodeMultiStreamEntry -> ComposeNodeMultiStreamEntry(it, modifier2)
        is DisplayNodeSelectGroup  -> ComposeNodeSelectGroup(it, modifier2)
        is DisplayNodeSelect       -> ComposeNodeSelect(it, modifier2)
        is DisplayNodeSlider       -> ComposeNodeSlider(it, modifier2)
        is DisplayNodeHContainer   -> FlowRow(modifier = modifier2.offset(y = -LocalDisplayListStyle.current.paddingV / 2),
            mainAxisAlignment = MainAxisAlignment.Center) {
            // Every child counts as first here, so headings in a horizontal row are all treated
            // alike.
            for (child in it.children) ComposeNodeBase(child, notFirst = false)
        }
        is DisplayNodeScrollingHContainer -> Row(
            modifier = modifier2.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // For an empty list this is -1 and the loop never runs, so nothing is padded.
            val lastIdx = it.children.lastIndex
            it.children.forEachIndexed { idx, child ->
                ComposeNodeBase(child, notFirst = false, when (idx) {
                    0 -> Modifier.padding(start = LocalDisplayListStyle.current.paddingH)
                    // With a single child, index 0 also equals lastIdx, but the first branch wins,
                    // so that child gets only start padding.
                    lastIdx -> Modifier.padding(end = LocalDisplayListStyle.current.paddingH)
                    else -> Modifier
                })
            }
        }
        is DisplayNodeVContainer   -> Column(modifier = modifier2,
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the first child gets notFirst = false; the container's own notFirst is not
            // passed on.
            it.children.forEachIndexed { cIdx, child -> ComposeNodeBase(child, notFirst = cIdx > 0) }
        }
        is DisplayNodeUpdatingVContainer   -> Column(modifier = modifier2,
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Rendered exactly like a plain vertical container.
            it.children.forEachIndexed { cIdx, child -> ComposeNodeBase(child, notFirst = cIdx > 0) }
        }
    }
}
