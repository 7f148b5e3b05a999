package de.briritra.ardplayer.lib.compose.layouts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.MutableWindowInsets
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.onConsumedWindowInsetsChanged
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset

import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.GlobalConfig
import de.briritra.ardplayer.lib.compose.layouts.components.PlayerAudioSheet
import de.briritra.ardplayer.lib.compose.layouts.components.PlayerSheetState
import de.briritra.ardplayer.lib.compose.layouts.components.rememberPlayerSheetState

// FAB spacing in the scaffold
private val FabSpacing = 16.dp

/**
 * Creates a [PlayerSheetScaffoldState] with default values and remembers it.
 *
 * @param sheetState the state object to be used in order the control the sheet.
 */
@Composable
fun rememberPlayerSheetScaffoldState(
    sheetState: PlayerSheetState = rememberPlayerSheetState()
): PlayerSheetScaffoldState = remember(sheetState) {
    // A different sheetState creates a new scaffold state. Otherwise the same state survives
    // recomposition.
    PlayerSheetScaffoldState(sheetState)
}

/**
 * A scaffold with an audio player sticked to the bottom of the screen.
 *
 * Uses a [PlayerSheetScaffoldState] to show a sticky audio player at the bottom of the screen.
 *
 * @param modifier the [Modifier] to be applied to this scaffold
 * @param model the [ArdPlayerBaseViewModel]
 *
 * @param topBar top app bar of the screen, typically a [TopAppBar]
 * @param bottomBar bottom bar of the screen, typically a [NavigationBar]
 * @param snackbarHost component to host [Snackbar]s that are pushed to be shown via
 *   [SnackbarHostState.showSnackbar], typically a [SnackbarHost]
 * @param floatingActionButton Main action button of the screen, typically a [FloatingActionButton]
 * @param floatingActionButtonPosition position of the FAB on the screen. See [FabPosition]
 * @param containerColor the color used for the background of this scaffold. Use
 * the background color from [bottomBar] slot APIs to have a transparent background
 * for [bottomBar]
 * @param contentColor the preferred color for content inside this scaffold. Defaults to either the
 * matching `onXXX` color for [containerColor], or if [containerColor] is not a color from the
 * theme, this will keep the same value set above this Scaffold.
 * @param contentWindowInsets window insets that adds constraints to inner paddings
 * associated with the `content` lambda
 * @param content content of the screen. The lambda receives a [PaddingValues] that should be
 * applied to the content root via [Modifier.padding] and [Modifier.consumeWindowInsets] to
 * properly offset top and bottom bars. If using [Modifier.verticalScroll], apply this modifier to
 * the child of the scroll, and not on the scroll itself.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ArdPlayerStickyAudioScaffold(
    modifier: Modifier = Modifier,
    model: ArdPlayerBaseViewModel?,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(containerColor),
    contentWindowInsets: WindowInsets = ScaffoldDefaults.contentWindowInsets,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The insets are rebuilt when contentWindowInsets changes. The consumed-insets callback
    // updates this object in place.
    val mutableWindowInsets = remember(contentWindowInsets) { MutableWindowInsets(contentWindowInsets) }

    // The sheet starts at the model's layout state, or HIDDEN when there is no model.
    val playerSheetState = rememberPlayerSheetScaffoldState(
        sheetState = rememberPlayerSheetState(
            initialValue = model?.sheetState?.value ?: ArdPlayerLayoutState.HIDDEN,
        )
    )

    // Insets already consumed by ancestors are removed, so the content padding does not count them
    // twice.
    val onConsumedWindowInsetsChanged = remember(mutableWindowInsets, contentWindowInsets) {
        { consumedWindowInsets: WindowInsets ->
            mutableWindowInsets.insets = contentWindowInsets.exclude(consumedWindowInsets)
        }
    }

    Surface(
        modifier = modifier.onConsumedWindowInsetsChanged(onConsumedWindowInsetsChanged),
        color = containerColor,
        contentColor = contentColor,
    ) {
        ArdPlayerScaffoldLayout(
            playerViewModel = model,
            sheetState = playerSheetState.playerSheetState,
            floatingActionButtonPosition = floatingActionButtonPosition,
            topBar = topBar,
            bottomBar = bottomBar,
            content = content,
            snackbar = snackbarHost,
            fab = floatingActionButton,
            contentWindowInsets = mutableWindowInsets
        )
    }
}

@Composable
private fun ArdPlayerScaffoldLayout(
    playerViewModel: ArdPlayerBaseViewModel?,
    sheetState: PlayerSheetState,
    floatingActionButtonPosition: FabPosition,
    topBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
    snackbar: @Composable () -> Unit,
    fab: @Composable () -> Unit,
    contentWindowInsets: WindowInsets,
    bottomBar: @Composable () -> Unit,
) {
        // The collapsed height is converted to px once, for use in both the offset lambda and the
        // sheet.
        val playerPeekHeight = with(LocalDensity.current) {
            GlobalConfig.AUDIO_PLAYER_COLLAPSED_HEIGHT.toPx()
        }

        // Lifts the snackbar and FAB by the share of the peek height the sheet has moved from
        // HIDDEN toward COLLAPSED. For example, with a 128 px peek and progress 0.5, the offset is
        // (0, -64); at COLLAPSED it is (0, -128). Without a model there is no player, so the
        // offset stays zero. The lambda form of offset is read at placement, so sheet drags move
        // these slots without measuring them again.
        val sheetOffset : Density.() -> IntOffset = {
            if (playerViewModel == null)
                IntOffset(0, 0)
            else
                IntOffset(
                    0,
                    -Math.round(sheetState.anchoredDraggableState.progressBetween(
                        ArdPlayerLayoutState.HIDDEN,
                        ArdPlayerLayoutState.COLLAPSED
                    ) * playerPeekHeight)
                )
        }

        val snackbarWrapper = @Composable {
            Box(
                modifier = Modifier
                    .offset(sheetOffset)
            ) {
                snackbar()
            }
        }

        val fabWrapper = @Composable {
            Box(
                modifier = Modifier
                    .offset(sheetOffset)
            ) {
                fab()
            }
        }

    SubcomposeLayout { constraints ->

        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight

        // Loose constraints let each slot be smaller than the layout, so each one reports its own
        // size.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

        // Measure the top bar.
        val topBarPlaceables =
            subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.TopBar, topBar).map {
                it.measure(looseConstraints)
            }
        // With no top bar, this height is 0.
        val topBarHeight = topBarPlaceables.maxByOrNull { it.height }?.height ?: 0

        // Measure the snackbar.
        val snackbarPlaceables =
            subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.Snackbar, snackbarWrapper).map {
                // respect only bottom and horizontal for snackbar and fab
                it.measure(
                    looseConstraints.offset(
                        horizontal = -contentWindowInsets.getLeft(this@SubcomposeLayout, layoutDirection) -
                            contentWindowInsets.getRight(this@SubcomposeLayout, layoutDirection),
                        vertical = -contentWindowInsets.getBottom(this@SubcomposeLayout)
                    )
                )
            }
        val snackbarHeight = snackbarPlaceables.maxByOrNull { it.height }?.height ?: 0
        val snackbarWidth = snackbarPlaceables.maxByOrNull { it.width }?.width ?: 0

        val fabPlaceables =
            subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.Fab, fabWrapper).mapNotNull {
                val placeable = it.measure(
                    looseConstraints.offset(
                        horizontal = -contentWindowInsets.getLeft(this@SubcomposeLayout, layoutDirection) -
                            contentWindowInsets.getRight(this@SubcomposeLayout, layoutDirection),
                        vertical = -contentWindowInsets.getBottom(this@SubcomposeLayout)
                    )
                )
                // Do not place the fab when it has 0 size, like in the case of FloatingActionButton
                // measuring 0 when it is not "visible"
                return@mapNotNull placeable.takeIf { it.height != 0 && it.width != 0 }
            }

        // The resulting FabPlacement. Stores both the desired placement from the top left corner
        // of the Fab alongside the size of the containing Fab. If no Fab is present, will be null.
        val fabPlacement: FabPlacement? = if (fabPlaceables.isEmpty()) {
            null
        } else {
            // The list is non-empty here, so maxBy cannot throw. The largest width and height are
            // taken separately across the FAB placeables.
            val fabWidth = fabPlaceables.maxBy { it.width }.width
            val fabHeight = fabPlaceables.maxBy { it.height }.height
            // FAB distance from the left of the layout, taking into account LTR / RTL
            val fabLeftOffset = if (floatingActionButtonPosition == FabPosition.Start) {
                if (layoutDirection == LayoutDirection.Ltr) {
                    FabSpacing.roundToPx()
                } else {
                    // Start in RTL is mirrored to the right edge. For example, a width of 1080, a
                    // 112 px FAB and 32 px spacing give 936.
                    layoutWidth - FabSpacing.roundToPx() - fabWidth
                }
            } else if (
                floatingActionButtonPosition == FabPosition.End ||
                floatingActionButtonPosition == FabPosition.EndOverlay
            ) {
                if (layoutDirection == LayoutDirection.Ltr) {
                    // End in LTR sits at the right edge minus spacing. EndOverlay shares this
                    // horizontal rule and differs only vertically.
                    layoutWidth - FabSpacing.roundToPx() - fabWidth
                } else {
                    FabSpacing.roundToPx()
                }
            } else {
                (layoutWidth - fabWidth) / 2
            }

            FabPlacement(left = fabLeftOffset, width = fabWidth, height = fabHeight)
        }

        // Measure the bottom bar.
        val bottomBarPlaceables = subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.BottomBar) {
            bottomBar()
        }.map { measurable ->
            measurable.measure(looseConstraints)
        }

        // This is null when the bottom bar emits nothing, which is the default. Null lets the FAB
        // and snackbar fall back to the bottom inset instead of a zero-height bar.
        val bottomBarHeight = bottomBarPlaceables.maxByOrNull { it.height }?.height

        // Distance of the FAB from the bottom of the layout, if a FAB is present.
        val fabOffsetFromBottom = fabPlacement?.let { fab ->
            if (bottomBarHeight == null || floatingActionButtonPosition == FabPosition.EndOverlay) {
                // With no bottom bar, or with EndOverlay, the FAB ignores the bar's height and
                // sits just above the bottom inset.
                fab.height + FabSpacing.roundToPx() + contentWindowInsets.getBottom(this)
            } else {
                bottomBarHeight + fab.height + FabSpacing.roundToPx()
            }
        }

        // Total bottom height of our paddings/content
        val bottomPadding = if (snackbarHeight != 0) {
            // The snackbar sits above the FAB when there is one, else above the bottom bar, else
            // above the bottom inset. For example, with a 48 px snackbar, a 56 px FAB, 32 px
            // spacing and an 80 px bar, the FAB offset is 168, so the snackbar's top is at
            // layoutHeight - 216. A zero-height snackbar gets no padding.
            snackbarHeight + (fabOffsetFromBottom ?: bottomBarHeight
            ?: contentWindowInsets.getBottom(this))
        } else {
            0
        }

        val bodyContentSubcompose = subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.MainContent) {
            // Apply the insets in the space below the top bar and above the bottom bar.
            val insets = contentWindowInsets.asPaddingValues(this)
            // A present top bar replaces the top inset with its own height, on the assumption that
            // the bar handles that inset.
            val topPadding = if (topBarPlaceables.isEmpty()) insets.calculateTopPadding()
            else topBarHeight.toDp()
            val bottomPadding =
                if (bottomBarPlaceables.isEmpty() || bottomBarHeight == null) insets.calculateBottomPadding()
                else bottomBarHeight.toDp()
            val contentPadding = PaddingValues(
                start = insets.calculateStartPadding(layoutDirection),
                top = topPadding,
                end = insets.calculateEndPadding(layoutDirection),
                bottom = bottomPadding
            )
            content(contentPadding)
        }.map { measurable ->
            // Measure the screen content.
            measurable.measure(looseConstraints)
        }

        val playerSheetContent = subcompose(ArdPlayerStickyAudioScaffoldLayoutContent.Player) {
            // The sheet gets the peek height rounded to px, the full available height, and the
            // bottom bar height, with 0 when there is no bar.
            PlayerAudioSheet(sheetState, Math.round(playerPeekHeight), constraints.maxHeight, bottomBarHeight?: 0, contentWindowInsets, playerViewModel)
        }.map {
            it.measure(looseConstraints)
        }

        // Placement order sets drawing order. The player sheet is placed last, so it draws above
        // the content, bars, snackbar and FAB.
        layout(layoutWidth, layoutHeight) {
            // Placing to control drawing order to match default elevation of each placeable

            bodyContentSubcompose.forEach {
                it.place(0, 0)
            }
            topBarPlaceables.forEach {
                it.place(0, 0)
            }
            snackbarPlaceables.forEach {
                // The snackbar is centered across the full width, then shifted right by the left
                // inset, because it was measured without the horizontal insets.
                it.place(
                    x = (layoutWidth - snackbarWidth) / 2 +
                        contentWindowInsets.getLeft(this@SubcomposeLayout, this@SubcomposeLayout.layoutDirection),
                    y = layoutHeight - bottomPadding
                )
            }

            // The bottom bar is always at the bottom of the layout
            bottomBarPlaceables.forEach {
                it.place(
                    x = 0,
                    y = layoutHeight - (bottomBarHeight ?: 0)
                )
            }
            // Explicitly not using placeRelative here as `placement.left` already accounts for RTL
            fabPlacement?.let { placement ->
                fabPlaceables.forEach {
                    it.place(
                        x = placement.left,
                        y = layoutHeight - fabOffsetFromBottom!!
                    )
                }
            }

            playerSheetContent.forEach {
                it.place(0, 0)
            }
        }
    }
}
