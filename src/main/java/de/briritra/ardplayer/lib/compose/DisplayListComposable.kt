/*
 * Renders a DisplayList as a Compose sheet: a header with optional back and close buttons, a title
 * or a small bar, and then the list's child nodes. ComposeDisplayNodes groups the children by
 * displayMode, puts each run of INLINE nodes into one FlowRow and hands every other group to
 * ComposeNodeBase. ComposeNodeBase picks a composable by the node's concrete type and recurses
 * into container nodes, passing notFirst down so that only later headings get top spacing.
 * Spacing, sizes and header behaviour come from LocalDisplayListStyle, and the TV flag comes from
 * LocalSystemConfig. Select nodes keep their open or closed state in remembered MutableState that
 * is changed only through the small setter helpers.
 */
package de.briritra.ardplayer.lib.compose

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.math.MathUtils
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.chunkedBy
import de.briritra.ardplayer.lib.compose.layouts.FlowRow
import de.briritra.ardplayer.lib.compose.layouts.MainAxisAlignment
import de.briritra.ardplayer.lib.dpFloat
import de.briritra.ardplayer.lib.model.DisplayList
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
import kotlin.math.roundToInt
import kotlin.text.replace
import kotlinx.datetime.Instant

/**
 * Mode value for nodes that may share a flow row; displayMode returns either this or BLOCK.
 */
private const val INLINE = 0

/**
 * Mode value for nodes that always get a group of their own in ComposeDisplayNodes.
 */
private const val BLOCK = 2

/**
 * Entry point for a whole list: the sheet surface, the header, then the children, all inside one
 * bottom-padded column that respects the bottom safe-drawing inset and animates size changes.
 */
@Composable
fun ComposeDisplayList(
    @PreviewParameter(DisplayListPreview::class, limit = 1) displayList: DisplayList,
    modifier: Modifier = Modifier
) {
    // The sheet shape clips the Surface, so the rounded corners apply to the header and the
    // children alike.
    val shape = LocalDisplayListStyle.current.sheetShape
    Surface(
        shape = shape,
        modifier = modifier
    ) {
        val style = LocalDisplayListStyle.current
        // This scroll state is shared: the outer column passes it to dpadVerticalScrolling, and
        // the children column passes it to verticalScroll unless the list contains a select group,
        // so both steer the same scroll position.
        val scrollState = rememberScrollState()
        Column(modifier = Modifier
            .padding(bottom = style.paddingV)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .dpadVerticalScrolling(scrollState)
            .animateContentSize()) {
            // Header column with its own scroll state. Without a close button the whole header
            // closes the list when tapped, with no indication drawn, so it becomes the close
            // target in place of the button.
            Column(
                modifier = Modifier
                    .then(
                        if (!style.showCloseButton) Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { displayList.close() } else Modifier
                    )
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
            ) {
                // A 36×4dp rounded bar at 10% alpha, centred, shown only in the mode without a
                // close button.
                if (!style.showCloseButton) {
                    Box(
                        modifier = Modifier
                            .padding(8.dp)
                            .width(36.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .alpha(0.1f)
                            .background(MaterialTheme.colors.onPrimary)
                            .then(Modifier.align(Alignment.CenterHorizontally))
                    )
                }
                // The header height is iconSizeLarge, halved when there is neither a close button
                // nor a title. For example, a 48dp iconSizeLarge gives a 24dp header. Top padding
                // is a fifth of paddingV and bottom padding is a full paddingV.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .padding(
                            top = style.paddingV / 5,
                            bottom = style.paddingV
                        )
                        .height(
                            if (!style.showCloseButton && displayList.title.isBlank())
                                style.iconSizeLarge / 2
                            else
                                style.iconSizeLarge
                        )
                        .fillMaxWidth()
                ) {

                    // The back button sits in the box's TopStart corner, which is why the title's
                    // start padding below changes to iconSizeLarge when it is shown.
                    if (displayList.showBack) {
                        IconButton(
                            onClick = { displayList.back() },
                            modifier = Modifier.dpadFocusable(),
                            content = {
                                Icon(
                                    painter = painterResource(R.drawable.ic_arrow_back_white_24dp),
                                    contentDescription = "back",
                                )
                            })
                    }

                    // With a close button the title is shown even when blank and starts at the
                    // left; otherwise it is centred. Start and end padding widen to iconSizeLarge
                    // exactly where a back or close button occupies that side, so the ellipsized
                    // title never runs under them.
                    if (style.showCloseButton || displayList.title.isNotBlank()) {
                        DisplayListTitle(
                            displayList.title,
                            modifier = Modifier
                                .align(if (style.showCloseButton) Alignment.CenterStart else Alignment.Center)
                                .padding(
                                    start = if (displayList.showBack) style.iconSizeLarge else style.paddingH,
                                    top = 0.dp,
                                    end = if (style.showCloseButton) style.iconSizeLarge else style.paddingH,
                                    bottom = 0.dp
                                )
                        )
                    }

                    // The close button and the divider below are mutually exclusive: the divider
                    // appears only without a close button and with a non-blank title.
                    if (style.showCloseButton) {
                        IconButton(
                            onClick = { displayList.close() },
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .dpadFocusable(),
                            content = {
                                Icon(
                                    painter = painterResource(R.drawable.ic_close_white_24dp),
                                    contentDescription = "close"
                                )
                            })
                    } else if (displayList.title.isNotBlank()) {
                        // A 1dp divider at 10% alpha along the header's bottom edge, inset by
                        // paddingH on both sides.
                        Box(
                            modifier = Modifier
                                .padding(horizontal = style.paddingH)
                                .fillMaxWidth()
                                .height(1.dp)
                                .alpha(0.1f)
                                .background(MaterialTheme.colors.onPrimary)
                                .then(Modifier.align(Alignment.BottomCenter))
                        )
                    }
                }
            }
            // A single DisplayNodeSelectGroup anywhere among the direct children is enough to drop
            // this column's verticalScroll; find stops at the first match. The outer column still
            // uses the shared scroll state through dpadVerticalScrolling.
            val hasSingleSelectionGroup = displayList.children.find { it is DisplayNodeSelectGroup } != null
            Column(modifier = (if (hasSingleSelectionGroup) Modifier else Modifier.verticalScroll(scrollState)).fillMaxWidth()) {
                ComposeDisplayNodes(displayList.children)
            }
        }
    }
}

// 0: node can share a flow row with neighbouring nodes of mode 0, 2: node is laid out on its own
val DisplayNodeBase.displayMode: Int get() = when(this) {
    is DisplayNodeByline,
    is DisplayNodeChip -> INLINE
    is DisplayNodeButton -> if (pill || !endIcon.isNullOrBlank()) INLINE else BLOCK
    is DisplayNodeCheckbox,
    is DisplayNodeTextInput -> INLINE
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
    is DisplayNodeUpdatingVContainer -> BLOCK
}

@Composable
fun ComposeDisplayNodes(nodes: Array<DisplayNodeBase>) {
    // Shared by flow rows and most single nodes. Half of paddingV above and below each group adds
    // up to a full paddingV between neighbouring groups.
    val defaultModifier = Modifier.fillMaxWidth().padding(horizontal = LocalDisplayListStyle.current.paddingH, vertical = LocalDisplayListStyle.current.paddingV/2)

    // Counts groups, not nodes, so the first group composes with secondary false and every later
    // group with true. Only ComposeNodeHeading uses that flag, to add top space. The counter is a
    // plain local and starts again from 0 on each recomposition.
    var itemsProcessed = 0
    // Runs of mode-0 nodes are grouped into one flow row, every mode-2 node starts its own group
    nodes.asSequence()
        .chunkedBy { cur, next -> cur.displayMode != next.displayMode || next.displayMode == BLOCK }
        .forEach {
        // Example: for Byline, Chip, Paragraph and a pill Button, the predicate is false for
        // Byline→Chip (both INLINE) and true for Chip→Paragraph and Paragraph→Button (modes
        // differ). That yields the groups [Byline, Chip], [Paragraph] and [Button], and secondary
        // is false, true, true.
        val secondary = itemsProcessed > 0
        itemsProcessed++

        if (it.size == 1) {
            // A single-element group can still be an INLINE node, for example a lone chip between
            // two paragraphs. It is then composed directly, without a FlowRow.
            val node = it.first()
            // A scrolling container gets no horizontal padding, so its row scrolls edge to edge;
            // its first and last children add paddingH themselves. A button gets padding but no
            // fillMaxWidth, so it keeps its own width.
            val modifier = if (node is DisplayNodeScrollingHContainer) Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = LocalDisplayListStyle.current.paddingV/2)
            else if (node is DisplayNodeButton) Modifier.padding(horizontal = LocalDisplayListStyle.current.paddingH, vertical = LocalDisplayListStyle.current.paddingV/2)
            else defaultModifier
            // The chosen modifier is passed straight through, so ComposeNodeBase may add
            // bring-into-view on top of it.
            ComposeNodeBase(node, secondary, modifier)

        } else {
            // Groups with more than one element can only hold INLINE nodes, because the predicate
            // always splits before a BLOCK node. Every node inside is composed with notFirst false
            // and an empty modifier; only the row carries the padding.
            FlowRow(
                modifier = defaultModifier,
            ) {
                // Tracks the previous node within this group only, so bylines in different groups
                // never get a separator between them.
                var lastItem: DisplayNodeBase? = null
                it.forEach { node ->
                    // separator between two consecutive bylines
                    if (node is DisplayNodeByline && lastItem is DisplayNodeByline) ComposeNodeBase(
                        DisplayNodeByline("|", null, null, null, false),
                        false,
                        Modifier.presentationOnly()
                    )
                    // Each node is composed after its optional separator, so the "|" lands between
                    // the two bylines in flow order.
                    ComposeNodeBase(node, false)
                    lastItem = node
                }
            }
        }
    }
}

/**
 * Single-line title, semi-bold, ellipsized at the end and marked as a heading for accessibility,
 * with its size taken from fontSizeTitle.
 */
@Composable
fun DisplayListTitle(@PreviewParameter(LoremIpsum::class, 3) content: String, modifier: Modifier = Modifier) =
    Text(text = content, modifier = modifier.semantics { heading() }, fontWeight = FontWeight.SemiBold, fontSize = LocalDisplayListStyle.current.fontSizeTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)

/**
 * A static composition local: providing a different SystemConfig recomposes the whole subtree
 * below the provider instead of only the readers. Without a provider, a default SystemConfig() is
 * used.
 */
val LocalSystemConfig = staticCompositionLocalOf { SystemConfig() }

// Renders a display node by its concrete type; a node that requests focus is scrolled into view
// (and on TV additionally asked for focus).
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ComposeNodeBase(node: DisplayNodeBase, notFirst: Boolean, modifier: Modifier = Modifier) {
    val nodeModifier = if (node.isFocusRequested) {
        if (LocalSystemConfig.current.isTV) {
            val focusRequester = remember { FocusRequester() }
            LaunchedEffect(node) {
                focusRequester.requestFocus()
            }
        }
        // Created only on the focus-requested branch, so the remember call exists in the
        // composition only while isFocusRequested is true.
        val bringIntoViewRequester = remember { BringIntoViewRequester() }
        val conf = LocalConfiguration.current
        // Keyed on the node instance, so the request runs again when a different node object
        // arrives at this position. The rect has zero width and extends from the node's top by
        // screenHeightDp converted with dpFloat, which asks the scrolling parents to reveal that
        // span starting at the node.
        LaunchedEffect(node) {
            bringIntoViewRequester.bringIntoView(rect = Rect(0f, 0f, 0f, conf.screenHeightDp.dpFloat))
        }
        // The requester has to be attached through this modifier for the LaunchedEffect above to
        // act on this node's position.
        modifier.bringIntoViewRequester(bringIntoViewRequester)
    } else modifier
    // The cases match the types that displayMode classifies. Only headings receive notFirst;
    // containers compute their own value for their children.
    when (node) {
        is DisplayNodeByline       -> ComposeNodeByline(node, nodeModifier)
        is DisplayNodeChip         -> ComposeNodeChip(node, nodeModifier)
        is DisplayNodeParagraph    -> ComposeNodeParagraph(node, nodeModifier)
        is DisplayNodeHeading      -> ComposeNodeHeading(node, nodeModifier, notFirst)
        is DisplayNodeButton       -> ComposeNodeButton(node, nodeModifier)
        is DisplayNodeCheckbox     -> ComposeNodeCheckbox(node, nodeModifier)
        is DisplayNodeTextInput    -> ComposeNodeTextInput(node, nodeModifier)
        is DisplayNodeTeaser       -> ComposeNodeTeaser(node, nodeModifier)
        is DisplayNodeJumpmark     -> ComposeNodeJumpmark(node, nodeModifier)
        is DisplayNodeMultiStreamEntry -> ComposeNodeMultiStreamEntry(node, nodeModifier)
        is DisplayNodeSelectGroup  -> ComposeNodeSelectGroup(node, nodeModifier)
        is DisplayNodeSelect       -> ComposeNodeSelect(node, nodeModifier)
        is DisplayNodeSlider       -> ComposeNodeSlider(node, nodeModifier)
        is DisplayNodeHContainer   -> FlowRow(modifier = nodeModifier.offset(y = -LocalDisplayListStyle.current.paddingV / 2),
            mainAxisAlignment = MainAxisAlignment.Center) {
            // Each child goes through ComposeNodeBase again, so containers nest to any depth.
            for (child in node.children) ComposeNodeBase(child, notFirst = false)
        }
        is DisplayNodeScrollingHContainer -> Row(
            modifier = nodeModifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Used to pad only the last child at the end. With one child, index 0 matches the
            // first branch, so that child gets start padding and no end padding. With no children
            // the loop does not run.
            val lastIdx = node.children.lastIndex
            node.children.forEachIndexed { idx, child ->
                ComposeNodeBase(child, notFirst = false, when (idx) {
                    // Start padding on the first child makes up for the zero horizontal padding
                    // that ComposeDisplayNodes gives scrolling containers.
                    0 -> Modifier.padding(start = LocalDisplayListStyle.current.paddingH)
                    lastIdx -> Modifier.padding(end = LocalDisplayListStyle.current.paddingH)
                    else -> Modifier
                })
            }
        }
        is DisplayNodeVContainer   -> Column(modifier = nodeModifier,
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The first child composes with notFirst false and every later one with true, so
            // headings inside the column get top space unless they come first.
            node.children.forEachIndexed { cIdx, child -> ComposeNodeBase(child, notFirst = cIdx > 0) }
        }
        is DisplayNodeUpdatingVContainer   -> Column(modifier = nodeModifier,
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Same layout and notFirst rule as the plain vertical container.
            node.children.forEachIndexed { cIdx, child -> ComposeNodeBase(child, notFirst = cIdx > 0) }
        }
    }
}

@SuppressLint("ModifierFactoryUnreferencedReceiver")
@Composable
fun ComposeNodeChip(
    @PreviewParameter(DisplayNodePreviewChip::class) chip: DisplayNodeChip,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: the outer 2dp padding stays outside the rounded background, and the
    // 3dp×1dp padding after the semantics lies inside it, around the text. A highlighted chip uses
    // the primary colour; any other chip uses onSurface at 20% alpha.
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
                            false -> MaterialTheme.colors.onSurface.copy(alpha = 0.2f)
                        },
                ).semantics {
                    // The content description is set only when ariaLabel is non-null; otherwise
                    // accessibility services read the visible text.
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
    notFirst: Boolean = false,
) {
    // Heading level 1 maps to the first size; levels beyond the list use the last size
    val fontSize = LocalDisplayListStyle.current.fontSizesHeading[maxOf(0, minOf(heading.level - 1, LocalDisplayListStyle.current.fontSizesHeading.size - 1))]
    // Levels of zero or below also clamp to index 0. fontSizesHeading must hold at least one size,
    // because index 0 is read even when the list is empty.
    Text(
        text = heading.content,
        modifier =
            when (notFirst) {
                false -> modifier.semantics { heading() }
                // Only a heading that is not first gets top space, at 0.8× its font size. For
                // example, a 20sp heading gets 16dp.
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
    // With an ariaLabel, the spoken description combines the label and the trimmed raw content.
    // For example, label "Length" and content " 45 min " give "Length: 45 min". Without an
    // ariaLabel the parsed text is read. The text is drawn in onSurface at 75% alpha.
    Text(
        text = byline.parseContent(),
        modifier =
            modifier
                .padding(horizontal = 3.dp, vertical = 3.dp)
                .semantics {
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

// Looks up a drawable by its icon class name and draws it at the requested size,
// falling back to an unknown-icon drawable when no match exists.
@Composable
fun ArdPlayerIcon(
    @PreviewParameter(limit = 10, provider = DisplayIconList::class)
    iconClass: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = LocalDisplayListStyle.current.iconSizeLarge,
) {
    // The application context is used for the lookup, and remember is keyed on iconClass, so
    // getIdentifier runs again only when the class name changes.
    val context = LocalContext.current.applicationContext
    val iconId = remember(iconClass) {
        // Android resource names cannot contain '-', so hyphens become underscores first. For
        // example, "buzz-spotlight" is looked up as "buzz_spotlight". getIdentifier returns 0 when
        // no drawable has that name.
        context.resources.getIdentifier(
            iconClass.replace('-', '_'),
            "drawable",
            context.packageName,
        )
    }

    // requiredSize forces the given size even when the parent's constraints are smaller or larger.
    Icon(
        painter = painterResource(id = if (iconId == 0) R.drawable.ardplayer_icon_unknown else iconId),
        contentDescription = contentDescription,
        modifier = modifier.requiredSize(size),
    )
}

@PreviewLightDark
@Composable
private fun PreviewDisplayListComposableList() {
    // Shows the first list from DisplayListPreview; the two previews below show the last one.
    val list = DisplayListPreview().values.first()
    ComposeDisplayList(list)
}

@PreviewLightDark
@Composable
private fun PreviewDisplayListComposableSmall() {
    val list = DisplayListPreview().values.last()
    ComposeDisplayList(list)
}

@PreviewLightDark
@Composable
private fun PreviewDisplayListComposableXSmall() {
    val list = DisplayListPreview().values.last()
    ComposeDisplayList(list)
}

@PreviewLightDark
@Composable
private fun PreviewDisplayIconList() {
    val style = LocalDisplayListStyle.current
    val iconClass = "buzz_spotlight"
    ArdPlayerIcon(iconClass, size = style.iconSizeLarge)
}

/**
 * Reads the current value; a read made during composition or inside a snapshot observer registers
 * a dependency on this state.
 */
private fun readInstant(state: MutableState<Instant>) = state.value

// Elapsed share of the span between the two instants, rounded to steps of 1/200 and clamped to 0..1
private fun clampedProgress(start: Instant, end: Instant, now: MutableState<Instant>) =
    MathUtils.clamp(
        ((readInstant(now) - start).absoluteValue * 200 / (end - start))
            .roundToInt()
            .div(200f),
        0f,
        1f,
    )


/**
 * The visible text is uppercased, but the content description defaults to the original content, so
 * accessibility services get the unchanged casing. The three leading arguments go to Text
 * positionally as text, modifier and color.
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

/**
 * Draws one jump-mark row: its highlight, image, title, subtitle and gutter icon.
 */
@Composable
fun ComposeNodeJumpmark(
    @PreviewParameter(DisplayNodePreviewJumpmark::class) jumpmark: DisplayNodeJumpmark,
    modifier: Modifier = Modifier,
    cornerSize: Dp =  4.dp,
    cellHeight: Dp =  60.dp,
    devModeSize: Dp =  250.dp,
) {
    // The same interaction source goes to both clickable and dpadFocusable, so both observe the
    // same press and focus interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current

    // Modifier order: zIndex 1 draws the row above its siblings; the selection background comes
    // before any padding, so it covers the whole row; the ripple is bounded, with a radius of
    // max(cellHeight, devModeSize), which is 250dp with the defaults; the EPG border sits inside
    // the 3dp×2dp padding; the content gets a further 4dp inset and is 60dp tall by default.
    // isSelected and isEPG are compared with true, so null counts as false.
    Row(
        modifier = modifier
                .zIndex(1f)
        .then(
                if(jumpmark.isSelected == true)
                    Modifier.background(
                        MaterialTheme.colors.onSurface.copy(0.2f))
                else Modifier
            )
        .padding(horizontal = 3.dp, vertical = 2.dp)
        .clickable(
            onClick = jumpmark::click,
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
            if (jumpmark.isEPG == true)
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

        // The highlight column always takes 58dp, even when it has neither an icon nor a time, so
        // the image and texts start at the same x in every row.
        Column(
            modifier = Modifier.width(58.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // A null or blank URL skips the 40dp highlight icon; the same rule applies to the
            // highlight time, the image and the gutter icon.
            jumpmark.highlightIconUrl?.let { hiUrl ->
                if (hiUrl.isNotBlank()) AsyncImage(
                    model = ImageRequest.Builder(context.applicationContext)
                        .dataWithDecoder(hiUrl)
                        .build(),
                    contentDescription = jumpmark.highlightIconA11yDescription,
                    modifier = Modifier
                        .size(40.dp)
                )
            }

            jumpmark.highlightTime?.let { hiTime ->
                if (hiTime.isNotBlank()) Text(
                    text = hiTime
                )
            }

        }

        // The image takes the row's full height, and its width follows from 16:9 with height
        // measured first. With the default 60dp cell this gives about 106.7×60dp, and the 4dp
        // padding leaves about 102.7×52dp for the picture. A solid secondary-coloured placeholder
        // shows until the crossfade.
        jumpmark.image?.let { image ->
            if (image.isNotBlank())
                AsyncImage(
                    model = ImageRequest.Builder(context.applicationContext)
                        .dataWithDecoder(image)
                        .transformations(listOf(RoundedCornersTransformation(4.dpFloat)))
                        .placeholder(ColorDrawable(MaterialTheme.colors.secondary.toArgb()))
                        .crossfade(true)
                        .build(),
                    contentDescription = jumpmark.ariaLabel,
                    modifier = Modifier
                        .fillMaxHeight()
                        .aspectRatio(ratio = 16 / 9f, matchHeightConstraintsFirst = true)
                        .padding(start = 4.dp, top = 4.dp, bottom = 4.dp)
                )
        }

        // Weight 1 with fill lets the text column take all the width left between the image and
        // the gutter icon.
        Column(
            modifier = Modifier
                .weight(1f, true)
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            val content = jumpmark.content
            val subtitle = jumpmark.subtitle

            // A lone title or a lone subtitle may use 2 lines; when both are present, each is
            // limited to 1 line.
            if (content.isNotBlank())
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

        // The 4dp padding inside the 40dp size leaves 32dp for the gutter icon itself.
        jumpmark.gutterIconUrl?.let { gUrl ->
            if (gUrl.isNotBlank()) AsyncImage(
                model = ImageRequest.Builder(context.applicationContext)
                    .dataWithDecoder(gUrl)
                    .build(),
                contentDescription = jumpmark.gutterIconA11yDescription,
                modifier = Modifier
                    .size(40.dp).padding(4.dp)
            )
        }
    }

}

// Renders a node selection as a column of text buttons, with a
// highlight line under the selected option.
@Composable
fun ComposeNodeSelectAsButtonList(select: DisplayNodeSelect, modifier: Modifier = Modifier) {

    // Read here because MaterialTheme.colors can only be read in composable code, and the
    // drawBehind lambda below runs in a DrawScope.
    val primary = MaterialTheme.colors.primary
    val buttonColors = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colors.onSurface
    )

    Column(
        modifier = modifier.semantics { selectableGroup() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The enabled list may be shorter than values, and a missing entry counts as disabled.
        // Disabled options are hidden unless showDisabledOptions is set; when shown, they are
        // drawn as disabled buttons.
        select.values.forEachIndexed { index, option ->
            val optionEnabled = select.enabled.getOrElse(index) { false }
            if (select.showDisabledOptions || optionEnabled) {
                TextButton(
                    onClick = {
                        select.optionSelected(index)
                    },
                    modifier = Modifier
                        .dpadFocusable()
                        .semantics(mergeDescendants = false) {
                            // Each button reports whether it is selected, inside the
                            // selectableGroup semantics of the column.
                            selected = (index == select.selectedIndex)
                        },
                    enabled = optionEnabled,
                    colors = buttonColors
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.defaultMinSize(minWidth = ButtonDefaults.MinWidth)
                    ) {
                        // Only the first character is uppercased; for example, "auto" becomes
                        // "Auto".
                        val text = option.replaceFirstChar { it.uppercaseChar() }
                        Text(
                            text = text,
                            modifier = Modifier.drawBehind {
                                if (index == select.selectedIndex) {
                                    // The line is centred in the space between the text's bottom
                                    // and the button's minimum height. For example, at density 1
                                    // with MinHeight 36px and text 20px tall: h = 16 and y = 20 +
                                    // 8 − 2 = 26, so the 4px stroke spans 24 to 28, below the
                                    // text's own bounds.
                                    val strokeWidth = 4.dp.toPx()
                                    val h = ButtonDefaults.MinHeight.toPx() - size.height
                                    val y = size.height + (h / 2) - (strokeWidth / 2)
                                    drawLine(
                                        primary,
                                        start = Offset(0f, y),
                                        end = Offset(size.width, y),
                                        strokeWidth = strokeWidth,
                                    )
                                }
                            },
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Left,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

// Dropdown selector that shows the current value and opens a list of options.

@Composable
fun ComposeNodeSelect(@PreviewParameter(DisplayNodePreviewSelect::class)node: DisplayNodeSelect, modifier: Modifier = Modifier) {
    // Remembered open flag for the menu; it is changed only through setExpanded, by the toggle, by
    // item clicks and on dismiss.
    val expanded = remember { mutableStateOf(false) }
    // One requester, attached only to the menu item for the current selectedIndex.
    val itemFocusRequester = remember { FocusRequester() }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = node.content,
            modifier = Modifier.presentationOnly(),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
        )

        // The clickable value area toggles the menu and is announced under node.content; the label
        // on the left has no semantics of its own.
        Box(
            modifier = Modifier
                .wrapContentWidth()
                .dpadFocusable()
                .clickable(onClick = { setExpanded(expanded, !isExpanded(expanded)) })
                .semantics(mergeDescendants = false) { contentDescription = node.content }, contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.padding(6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val color = MaterialTheme.colors.primary
                // An index outside the bounds of values, such as −1, shows "-" in place of a
                // value.
                val selectedValue = node.values.let { values ->
                    if (node.selectedIndex >= 0 && node.selectedIndex < values.size) values[node.selectedIndex] else "-"
                }
                Text(text = selectedValue, modifier = Modifier
                    .padding(start = 6.dp, top = 0.dp, end = 0.dp, bottom = 3.dp)
                    .drawBehind {
                        // 4 × density converts 4dp to pixels. Centring the stroke half its width
                        // above the bottom keeps the whole line inside the text's bounds.
                        val strokeWidth = 4 * density
                        val y = size.height - strokeWidth / 2
                        drawLine(color, Offset(0F, y), Offset(size.width, y), strokeWidth)
                    },
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                // The menu's visibility follows the remembered flag; a tap outside or back
                // dismisses it and clears the flag.
                DropdownMenu(
                    expanded = isExpanded(expanded),
                    onDismissRequest = { setExpanded(expanded, false) },
                    modifier = Modifier.background(MaterialTheme.colors.background)
                ) {
                    node.values.forEachIndexed { i, s ->
                        if (node.showDisabledOptions || node.enabled.getOrElse(i) { false }) {
                            // Picking an item reports the index to the node and then closes the
                            // menu.
                            DropdownMenuItem(
                                onClick = {
                                    node.optionSelected(i)
                                    setExpanded(expanded, false)
                                },
                                modifier = if (node.selectedIndex == i) Modifier.focusRequester(itemFocusRequester).dpadFocusable() else Modifier.dpadFocusable(),
                                enabled = node.enabled.getOrElse(i) { false },
                                content = { Text(text = s) }
                            )
                        }
                    }
                    // SideEffect runs after each successful composition of the menu content. While
                    // the menu is open and selectedIndex lies within values, it moves focus to the
                    // selected item, the only item carrying itemFocusRequester.
                    SideEffect {
                        if (expanded.value && node.selectedIndex >= 0 && node.selectedIndex < node.values.size) {
                            itemFocusRequester.requestFocus()
                        }
                    }
                }
                // Decorative arrow with no content description; the box's semantics already name
                // the control.
                Icon(
                    modifier = Modifier.size(24.dp),
                    painter = painterResource(id = R.drawable.ardplayer_icon_arrowright),
                    contentDescription = null
                )
            }
        }
    }
}

// Small helpers that read or write state holders for the select, slider, teaser
// and multi-stream nodes.
private fun isExpanded(state: MutableState<Boolean>) = state.value
/**
 * Writing the state recomposes every reader of it, including the DropdownMenu's expanded argument.
 */
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
fun ComposeNodeTextInput(input: DisplayNodeTextInput, modifier: Modifier = Modifier) {
    Text(
        "TextInput(${input.content})",
        modifier
    )

}

/**
 * Accepts null, which clears the stored instant.
 */
private fun setMultiStreamInstant(state: MutableState<Instant?>, value: Instant?) { state.value = value }

/**
 * Internal rather than private, so other files in the same module can call it.
 */
internal fun setTeaserIndex(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Sets floatValue directly, so the float is written without boxing.
 */
private fun setSliderValue(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setSelectGroupIndex(state: MutableIntState, value: Int) { state.intValue = value }
