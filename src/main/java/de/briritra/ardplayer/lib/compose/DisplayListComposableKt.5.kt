package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabPosition
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.briritra.ardplayer.lib.model.DisplayNodeSelect
import de.briritra.ardplayer.lib.model.DisplayNodeSelectGroup

/**
 * Without a provider, a default SystemConfig() is used.
 */
private val LocalSystemConfig = staticCompositionLocalOf { SystemConfig() }


// Shows the selects of a group side by side on TV, otherwise as tabs above a pager.
@Composable
fun ComposeNodeSelectGroup(
    it: DisplayNodeSelectGroup,
    modifier: Modifier = Modifier
) {
    val systemConfig = LocalSystemConfig.current

    // Children that are not DisplayNodeSelect are dropped; the list is refiltered only when
    // children changes.
    val selects = remember(it.children) {
        it.children
            .filterIsInstance<DisplayNodeSelect>()
    }

    if (systemConfig.isTV) {

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {

            for (select in selects) {
                // Equal weights split the row evenly, e.g. three selects each get a third of the
                // width minus the 12dp gaps.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1F)
                        .semantics(false) {
                            isTraversalGroup = true
                            // Falls back to the visible heading when ariaLabel is null or blank.
                            paneTitle =
                                if (select.ariaLabel.isNullOrBlank()) select.content else select.ariaLabel
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // Semantics are cleared so the heading is not read a second time, since the
                    // column's paneTitle already announces it.
                    Text(
                        select.content,
                        modifier = Modifier.clearAndSetSemantics { },
                        fontWeight = FontWeight.SemiBold,
                        fontSize = LocalDisplayListStyle.current.fontSizesHeading[0],
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // The weight gives the list the height left under the heading so it scrolls on
                    // its own while the heading stays fixed.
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
        val pagerState = rememberPagerState { selects.size }


        var selectedTabIndex by remember { mutableIntStateOf(0) }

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

        // A tab click drives the pager; this also runs on first composition with index 0.
        LaunchedEffect(selectedTabIndex) {
            pagerState.animateScrollToPage(selectedTabIndex)
        }
        // Tab is updated from the pager only once scrolling stops, because animateScrollToPage
        // passes through intermediate pages and copying those back would retarget the animation
        // mid-flight. Keying on isScrollInProgress reruns this when the scroll ends.
        LaunchedEffect(pagerState.currentPage, pagerState.isScrollInProgress) {
            if (!pagerState.isScrollInProgress) {
                selectedTabIndex = pagerState.currentPage
            }
        }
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
