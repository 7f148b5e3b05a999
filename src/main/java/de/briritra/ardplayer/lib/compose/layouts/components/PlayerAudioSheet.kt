/*
 * Hosts the player in a vertically draggable sheet with three anchors: expanded at the top,
 * collapsed with a peek strip, and hidden. It installs a layout controller on the player view
 * model that turns layout requests into sheet animations, counts gesture locks to switch dragging
 * on and off, and remembers a target layout while the player is unavailable. On every clip update,
 * the clip shape is recomputed from the drag offset; this also reports slide progress to the
 * player instance and flags when the player is fully clipped. A nested scroll connection lets
 * scrolling content inside the sheet move it and settle it on fling.
 */
package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.core.graphics.Insets
import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel
import de.briritra.ardplayer.lib.ArdPlayerLayoutController
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.compose.ArdPlayer
import de.briritra.ardplayer.lib.compose.modifiers.BoundedDraggableAnchors
import de.briritra.ardplayer.lib.compose.modifiers.ClippedRectangleShape
import de.briritra.ardplayer.lib.compose.modifiers.animateTo
import de.briritra.ardplayer.lib.compose.modifiers.boundedAnchoredDraggable
import de.briritra.ardplayer.lib.compose.modifiers.boundedDraggableAnchors
import de.briritra.ardplayer.lib.compose.modifiers.updatingClipShape
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
fun PlayerAudioSheet(
    state: PlayerSheetState,
    peekPx: Int,
    bottomPx: Int,
    clipPx: Int,
    windowInsets: WindowInsets,
    playerViewModel: ArdPlayerBaseViewModel?,
) {
    val scope = rememberCoroutineScope()
    val orientation = Orientation.Vertical

    // The connection is attached only while dragging is enabled, so any gesture lock also stops
    // nested scrolls from moving the sheet.
    val nestedScrollModifier = if (state.dragEnabled.value) {
        // Keyed on the draggable state so that a new sheet state gets a connection that talks to
        // it; settle suspends, so flings run in a coroutine.
        val bottomSheetNestedScrollConnection = remember(state.anchoredDraggableState) {
            ConsumeSwipeWithinBottomSheetBoundsNestedScrollConnection(state, orientation) { velocity ->
                scope.launch { state.settle(velocity) }
            }
        }
        Modifier.nestedScroll(
            bottomSheetNestedScrollConnection
        )
    } else Modifier

    val shape = remember {
        ClippedRectangleShape()
    }
    // Written by the clip computation below and handed to the player, so it knows when none of it
    // is visible.
    val playerClippedEntirely = remember { mutableStateOf(false) }

    // When the view model or the sheet state changes, the old controller is disposed and a fresh
    // one is installed.
    DisposableEffect(playerViewModel, state) {
        val layoutController = object : ArdPlayerLayoutController {
            // Locks are named and kept in a set, so adding the same name twice counts once, and
            // one release frees it.
            private val layoutGestureLocks = mutableSetOf<String>()
            private var playerUnavailable = false
            // Starts from the layout stored in the view model, falling back to the sheet's
            // position, so a recreated sheet returns to its previous layout.
            private var targetState = playerViewModel?.sheetState?.value ?: state.currentValue

            // While unavailable, this reports the remembered target rather than the HIDDEN
            // position the sheet was forced into.
            override val currentLayoutState: ArdPlayerLayoutState
                get() = if (playerUnavailable) targetState else state.currentValue

            override fun applySafeInsets(insets: Insets) {
                // insets are not applied by this layout
            }

            override fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String) {
                if (disabled) layoutGestureLocks.add(lockName) else layoutGestureLocks.remove(
                    lockName
                )
                state.dragEnabled.value = layoutGestureLocks.isEmpty()
            }

            // The target is stored even while the player is unavailable; it is animated to only
            // once the player is available again.
            override fun setLayoutState(target: ArdPlayerLayoutState) {
                targetState = target
                playerViewModel?.sheetState?.value = target
                if (playerUnavailable) return
                scope.launch { state.anchoredDraggableState.animateTo(target) }
            }

            override fun setPlayerUnavailable(unavailable: Boolean) {
                // Repeated calls with the same value do nothing.
                if (playerUnavailable == unavailable) return
                if (unavailable) {
                    // This runs while playerUnavailable is still false, so it captures the sheet's
                    // real layout before hiding.
                    targetState = currentLayoutState
                    playerUnavailable = true
                    if (state.currentValue != ArdPlayerLayoutState.HIDDEN) {
                        scope.launch {
                            state.animateTo(ArdPlayerLayoutState.HIDDEN)
                        }
                    }
                } else {
                    playerUnavailable = false
                    // Re-applies the remembered target, which animates the sheet out of HIDDEN.
                    setLayoutState(targetState)
                }
            }

            // Property initializers have already run here, so targetState is set; snapTo moves
            // without animation.
            init {
                if (state.currentValue != targetState) {
                    scope.launch { state.snapTo(targetState) }
                }
            }
        }
        playerViewModel?.layoutController = layoutController
        onDispose {
            // unset layout controller, except if a new one has already been installed
            if (playerViewModel?.playerInstance?.layoutController === layoutController)
                playerViewModel.playerInstance?.layoutController = null
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .then(nestedScrollModifier)
            .boundedDraggableAnchors(
                state = state.anchoredDraggableState,
                orientation = orientation,
                anchorsProvider = remember(peekPx, clipPx, state) {
                    { size, constraints ->
                        val maxHeight = constraints.maxHeight.toFloat()
                        BoundedDraggableAnchors {
                            at(ArdPlayerLayoutState.EXPANDED, 0f)
                            at(
                                ArdPlayerLayoutState.COLLAPSED,
                                maxHeight - peekPx - clipPx
                            )
                            at(ArdPlayerLayoutState.HIDDEN, maxHeight - clipPx)
                        } to state.anchoredDraggableState.targetValue
                    }
                }
            )
            .clip(shape)
            .boundedAnchoredDraggable(
                state = state.anchoredDraggableState,
                orientation = orientation,
                enabled = state.dragEnabled.value,
            )
            .updatingClipShape(shape) {
                // Before the anchors are first measured, the offset is NaN and the clip falls back
                // to 0.
                if (state.anchoredDraggableState.offset.isNaN()) return@updatingClipShape 0f
                // Progress is 0 at COLLAPSED and 1 at EXPANDED; the player instance gets it on
                // every clip update.
                val progress =
                    state.anchoredDraggableState.progressBetween(
                        ArdPlayerLayoutState.COLLAPSED,
                        ArdPlayerLayoutState.EXPANDED
                    )
                playerViewModel?.playerInstance?.onSlide(progress)
                // With the anchors above, COLLAPSED gives 1700 + 1 × 100 = 1800 and EXPANDED gives
                // 0 + 0 × 100 = 0.
                val clip =
                    state.anchoredDraggableState.offset + (1f - progress) * clipPx.toFloat()
                // With bottomPx 1800, a clip of 1800 reaches the cap of 1799, so the flag is set
                // and 1799 is returned.
                val maximumClip = bottomPx - 1f
                playerClippedEntirely.value = clip >= maximumClip
                min(clip, maximumClip)
            },
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp

    ) {
        // Without a view model the sheet stays empty but can still be dragged.
        if (playerViewModel != null) {
            ArdPlayer(
                Modifier.fillMaxSize(),
                playerViewModel,
                windowInsets,
                playerClippedEntirely.value
            )
        }
    }
}

/**
 * Routes scroll and fling events from child content to the sheet's draggable state along one axis.
 */
fun ConsumeSwipeWithinBottomSheetBoundsNestedScrollConnection(
    sheetState: PlayerSheetState,
    orientation: Orientation,
    onFling: (velocity: Float) -> Unit,
): NestedScrollConnection {
    return object : NestedScrollConnection {

        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            val delta = available.offsetToFloat()
            // Only upward user drags are taken before the child scrolls, so pulling up expands the
            // sheet first, while downward drags reach the child first.
            return if (delta < 0 && source == NestedScrollSource.UserInput) {
                sheetState.anchoredDraggableState.dispatchRawDelta(delta).toOffset()
            } else {
                Offset.Zero
            }
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource
        ): Offset {
            // Whatever the child leaves over, in either direction, moves the sheet; for example,
            // dragging down after a list hits its top collapses the sheet. The amount
            // dispatchRawDelta actually used is reported as consumed.
            return if (source == NestedScrollSource.UserInput) {
                sheetState.anchoredDraggableState.dispatchRawDelta(available.offsetToFloat())
                    .toOffset()
            } else {
                Offset.Zero
            }
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            val toFling = available.toFloat()
            val currentOffset = sheetState.anchoredDraggableState.requireOffset()
            val minAnchor = sheetState.anchoredDraggableState.anchors.minAnchor()
            // An upward fling while the sheet is below its topmost anchor goes to the sheet;
            // otherwise the child flings first.
            return if (toFling < 0 && currentOffset > minAnchor) {
                onFling(toFling)
                // since we go to the filling phase, consume the whole velocity
                available
            } else {
                Velocity.Zero
            }
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // After the child flings, the sheet settles with the leftover velocity and claims all
            // of it.
            onFling(available.toFloat())
            return available
        }

        /**
         * These helpers reduce 2D values to the single axis in use and back; the other axis is
         * always 0.
         */
        private fun Offset.offsetToFloat(): Float = if (orientation == Orientation.Horizontal) x else y

        private fun Float.toOffset(): Offset =
            Offset(x = if (orientation == Orientation.Horizontal) this else 0f,
                y = if (orientation == Orientation.Vertical) this else 0f)

        private fun Velocity.toFloat() = if (orientation == Orientation.Horizontal) {
            this.x
        } else {
            this.y
        }
    }
}
