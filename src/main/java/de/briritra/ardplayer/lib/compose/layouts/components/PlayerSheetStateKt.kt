package de.briritra.ardplayer.lib.compose.layouts.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity

import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.Log

@Composable
fun rememberPlayerSheetState(
    function: (ArdPlayerLayoutState) -> Boolean = { true },

    state: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN
): PlayerSheetState {
    val density = LocalDensity.current
    Log.e("sheetState", "rememberSaveable")
    // Keyed on function, so a new lambda instance discards the saved state and rebuilds it.
    // COLLAPSED matches the constructor default. state applies only when nothing was restored.
    return rememberSaveable(
        function,
        saver = PlayerSheetState.Saver(
            function,
            ArdPlayerLayoutState.COLLAPSED,
            density
        )
    ) {
        Log.e("sheetState", "recreate $state")
        PlayerSheetState(
            density = density,
            initialValue = state,
            confirmValueChange = function
        )
    }
}
