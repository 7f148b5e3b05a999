package de.briritra.ardplayer.lib.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import coil.decode.SvgDecoder
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.model.DisplayList
import de.briritra.ardplayer.lib.model.DisplayNodeSelectGroup
import kotlin.text.Regex
import kotlin.text.RegexOption

private const val INLINE = 0

private const val BLOCK = 2

val LocalSystemConfig = staticCompositionLocalOf { SystemConfig() }

/**
 * Matches URLs ending in .svg in any case, with an optional query. For example, "a.SVG?x=1"
 * matches.
 */
private val SVG_URL_REGEX: Regex = Regex("\\.svg(\\?.*)?$", RegexOption.IGNORE_CASE)

/**
 * Group 1 is the image subtype and group 2 the base64 payload. For example,
 * "data:image/png;base64,QUJD" gives "png" and "QUJD".
 */
private val DATA_URL_REGEX: Regex = Regex("^data:image/([a-z+-]+);(?:charset:[a-z0-9-]+;)?base64,(.+)$", RegexOption.IGNORE_CASE)

/**
 * Built on first use, then shared by all callers.
 */
private val SvgDecoderFactory by lazy { SvgDecoder.Factory() }

@Composable
fun ComposeDisplayList(
    @PreviewParameter(DisplayListPreview::class, limit = 1) displayList: DisplayList,
    modifier: Modifier = Modifier
) {
    val shape = LocalDisplayListStyle.current.sheetShape
    Surface(
        shape = shape,
        modifier = modifier
    ) {
        val style = LocalDisplayListStyle.current
        val scrollState = rememberScrollState()
        // The bottom padding is added on top of the bottom safe-drawing inset, so the last row
        // stays above the system bar. animateContentSize animates height changes when the children
        // change.
        Column(modifier = Modifier
            .padding(bottom = style.paddingV)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .dpadVerticalScrolling(scrollState)
            .animateContentSize()) {
            // Without a close button, tapping anywhere in the header closes the list, with no
            // ripple. The interaction source is remembered so it stays the same across
            // recompositions.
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
                // Drag-handle bar, 36 by 4 dp at 10% alpha. It is shown only in the mode without a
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
                // The header shrinks to half the large icon size when there is neither a close
                // button nor a title. For example, a 48 dp icon size gives a 24 dp header.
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

                    // With a close button the title is always laid out, even when blank. Its start
                    // and end padding grow to iconSizeLarge when the back or close button sits on
                    // that side, so the text does not run under the buttons.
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
                        // Divider along the header's bottom edge, drawn only in handle mode when a
                        // title is present.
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
            // True when at least one child is a select group, since find stops at the first match.
            // In that case the children column gets no verticalScroll, so scrollState, which the
            // outer column's D-pad scrolling drives, is not attached to the list.
            val hasSingleSelectionGroup = displayList.children.find { it is DisplayNodeSelectGroup } != null
            Column(modifier = (if (hasSingleSelectionGroup) Modifier else Modifier.verticalScroll(scrollState)).fillMaxWidth()) {
                ComposeDisplayNodes(displayList.children)
            }
        }
    }
}
