package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.model.DisplayNodeSelect

// Dropdown selector that shows the current value and opens a list of options.
// The expanded-state accessors it uses are declared elsewhere in this file:
// private fun isExpanded(state: MutableState<Boolean>): Boolean
// private fun setExpanded(state: MutableState<Boolean>, value: Boolean)

@Composable
fun ComposeNodeSelect(@PreviewParameter(DisplayNodePreviewSelect::class)node: DisplayNodeSelect, modifier: Modifier = Modifier) {
    val expanded = remember { mutableStateOf(false) }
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

        // The whole value area is the click target, and each click toggles the menu.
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
                // This is read here because MaterialTheme.colors needs a composable scope, and the
                // drawBehind lambda is not one.
                val color = MaterialTheme.colors.primary
                // A negative or out-of-range selectedIndex shows "-" instead of throwing.
                val nodeName = node.values.let { getValues ->
                    if (node.selectedIndex >= 0 && node.selectedIndex < getValues.size) getValues[node.selectedIndex] else "-"
                }
                Text(text = nodeName, modifier = Modifier
                    .padding(start = 6.dp, top = 0.dp, end = 0.dp, bottom = 3.dp)
                    .drawBehind {
                        // Draws a 4 dp underline in pixels. y is set half a stroke above the
                        // bottom edge so the line stays inside the text bounds. With density 2.5
                        // the stroke is 10 px and y is height − 5.
                        val strokeWidth = 4 * density
                        val y = size.height - strokeWidth / 2
                        drawLine(color, Offset(0F, y), Offset(size.width, y), strokeWidth)
                    },
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                DropdownMenu(
                    expanded = isExpanded(expanded),
                    onDismissRequest = { setExpanded(expanded, false) },
                    modifier = Modifier.background(MaterialTheme.colors.background)
                ) {
                    // Indexes stay positions in node.values even when options are hidden, so
                    // optionSelected always gets the original index. A missing entry in
                    // node.enabled counts as disabled.
                    node.values.forEachIndexed { i, s ->
                        if (node.showDisabledOptions || node.enabled.getOrElse(i) { false }) {
                            // Only the selected item carries itemFocusRequester, and each
                            // requester is attached to one item at a time.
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
                    // Runs after every composition of the menu content. Focus is requested only
                    // while open and with the same range check used for the label, so the selected
                    // item is focused when the menu appears.
                    SideEffect {
                        if (expanded.value && node.selectedIndex >= 0 && node.selectedIndex < node.values.size) {
                            itemFocusRequester.requestFocus()
                        }
                    }
                }
                Icon(
                    modifier = Modifier.size(24.dp),
                    painter = painterResource(id = R.drawable.ardplayer_icon_arrowright),
                    contentDescription = null
                )
            }
        }
    }
}
