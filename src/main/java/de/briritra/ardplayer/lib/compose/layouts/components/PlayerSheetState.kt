/*
 * Holds the position of a player sheet that moves between ArdPlayerLayoutState anchors, by
 * wrapping a BoundedAnchoredDraggableState that does the offset and settling work. Callers move
 * the sheet with goTo, snapTo or settle and read currentValue back. Saving keeps only
 * currentValue, and restoring builds a new state from it with the density, callback and
 * maxDragAnchor given to the Saver. rememberPlayerSheetState wires these together in composition.
 */
package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.compose.modifiers.BoundedAnchoredDraggableState
import de.briritra.ardplayer.lib.compose.modifiers.animateTo
import de.briritra.ardplayer.lib.compose.modifiers.snapTo

class PlayerSheetState(
    density: Density,

    initialValue: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN,

    maxDragAnchor: ArdPlayerLayoutState = ArdPlayerLayoutState.COLLAPSED,

    confirmValueChange: (ArdPlayerLayoutState) -> Boolean = { true }
) {
    internal val dragEnabled = mutableStateOf(true)
    // Thresholds are turned from dp into pixels with the density captured at construction. The
    // positional threshold ignores its distance argument, so at density 2.0 it is always 112 px
    // however far apart the anchors are, and 125 dp becomes 250 for the velocity threshold.
    internal var anchoredDraggableState: BoundedAnchoredDraggableState<ArdPlayerLayoutState> = BoundedAnchoredDraggableState(
        initialValue = initialValue,
        maxDragAnchor = maxDragAnchor,
        positionalThreshold = { distance: Float -> with(density) { 56.dp.toPx() } },
        velocityThreshold = { with(density) { 125.dp.toPx() } },

        animationSpec = tween(300, easing = FastOutSlowInEasing),

        confirmValueChange = confirmValueChange
    )

    // With no velocity given, it reuses the draggable state's lastVelocity, so a programmatic move
    // continues with the speed of the last drag.
    internal suspend fun animateTo(targetValue: ArdPlayerLayoutState, velocity: Float = anchoredDraggableState.lastVelocity) = anchoredDraggableState.animateTo(targetValue, velocity)

    suspend fun goTo(target: ArdPlayerLayoutState) {
        animateTo(target)
    }

    internal suspend fun snapTo(targetValue: ArdPlayerLayoutState) = anchoredDraggableState.snapTo(targetValue)

    internal suspend fun settle(velocity: Float) {
        anchoredDraggableState.settle(velocity)
    }

    val currentValue: ArdPlayerLayoutState
        get() = anchoredDraggableState.currentValue


    // Only the layout value is persisted, so maxDragAnchor and confirmValueChange must be passed
    // in again for the restored state to behave like the saved one.
    companion object {
        /**
         * The default [Saver] implementation for [PlayerSheetState].
         */
        fun Saver(
            confirmValueChange: (ArdPlayerLayoutState) -> Boolean,
            maxDragAnchor: ArdPlayerLayoutState,
            density: Density
        ): Saver<PlayerSheetState, ArdPlayerLayoutState> = Saver(
            save = { it.currentValue },
            restore = { savedValue ->
                PlayerSheetState(density, savedValue, maxDragAnchor, confirmValueChange)
            }
        )
    }
}

@Composable
fun rememberPlayerSheetState(
    confirmValueChange: (ArdPlayerLayoutState) -> Boolean = { true },

    initialValue: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN
): PlayerSheetState {
    // This density is captured by both the saver and the initializer. Density is not a key, so the
    // remembered state keeps the pixel thresholds from when it was created or restored.
    val density = LocalDensity.current
    Log.e("sheetState", "rememberSaveable")
    // Keyed on confirmValueChange, so a new lambda instance discards the saved state and rebuilds
    // it. COLLAPSED matches the constructor default. initialValue applies only when nothing was
    // restored.
    return rememberSaveable(
        confirmValueChange,
        saver = PlayerSheetState.Saver(
            confirmValueChange,
            ArdPlayerLayoutState.COLLAPSED,
            density
        )
    ) {
        // Runs only when nothing was restored or the confirmValueChange key changed.
        Log.e("sheetState", "recreate $initialValue")
        PlayerSheetState(
            density = density,
            initialValue = initialValue,
            confirmValueChange = confirmValueChange
        )
    }
}
