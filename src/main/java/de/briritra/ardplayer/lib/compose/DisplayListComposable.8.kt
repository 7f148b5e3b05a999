package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.model.DisplayNodeSelect

// Renders a node selection as a column of text buttons, with a
// highlight line under the selected option.
@Composable
fun ComposeNodeSelectAsButtonList(it: DisplayNodeSelect, modifier: Modifier = Modifier) {

    // Theme colours are read here because the drawBehind lambda runs outside composition and
    // cannot read MaterialTheme.
    val primary = MaterialTheme.colors.primary
    val buttonColors = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colors.onSurface
    )

    Column(
        modifier = modifier.semantics { selectableGroup() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        it.values.forEachIndexed { index, option ->
            val optionEnabled = it.enabled.getOrElse(index) { false }
            // Hidden options keep their position, so optionSelected and selectedIndex always use
            // the index into values, not the visible row.
            if (it.showDisabledOptions || optionEnabled) {
                TextButton(
                    onClick = {
                        it.optionSelected(index)
                    },
                    modifier = Modifier
                        .dpadFocusable()
                        .semantics(mergeDescendants = false) {
                            selected = (index == it.selectedIndex)
                        },
                    enabled = optionEnabled,
                    colors = buttonColors
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.defaultMinSize(minWidth = ButtonDefaults.MinWidth)
                    ) {
                        // Only the first character is uppercased; an empty option stays empty.
                        val text = option.replaceFirstChar { it.uppercaseChar() }
                        Text(
                            text = text,
                            modifier = Modifier.drawBehind {
                                if (index == it.selectedIndex) {
                                    val strokeWidth = 4.dp.toPx()
                                    // h is the gap between the text and the button's minimum
                                    // height. At density 1, MinHeight 36 and text height 20 give h
                                    // = 16, y = 20 + 8 - 2 = 26. Text taller than MinHeight gives
                                    // a negative h and lifts the line onto the text.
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
