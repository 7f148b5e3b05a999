/*
 * Shows a modal bottom sheet for the view model's bottom-sheet list while that sheet is revealed
 * and a list exists. While composed, it installs a concealer on the view model that animates the
 * sheet closed and then runs a callback. The concealer is cleared when the effect is disposed.
 * Dismissing by gesture or outside tap asks the list to close rather than hiding the sheet
 * directly. The audio flag picks the list style, which also decides the sheet width.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.briritra.ardplayer.lib.ArdPlayerBaseViewModel

import kotlinx.coroutines.launch

@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun BottomSheetDialog(viewModel: ArdPlayerBaseViewModel) {
    // Both conditions must hold, so a revealed flag with a null list shows nothing.
    val show = viewModel.bottomSheetRevealed.stateValue() && viewModel.bottomSheetDisplayList.stateValue() != null
    val scope = rememberCoroutineScope()
    val style = if (viewModel.isAudio.stateValue()) displayListStyleAudio else displayListStyleVideo
    // Passing true skips the partially expanded state, so the sheet opens fully.
    val sheetState = rememberModalBottomSheetState(true)

    // Keyed on show, so each change clears the old concealer and installs a new one.
    DisposableEffect(show) {
        // Hides the sheet with its animation before running the caller's callback
        viewModel.bottomSheetConcealer = { concealed ->
            scope.launch { sheetState.hide() }.invokeOnCompletion {
                concealed()
            }
        }
        onDispose {
            viewModel.bottomSheetConcealer = null
        }
    }

    if (show) {
        // The top padding keeps the sheet below the status bar. Video lists span the full width,
        // and audio lists are capped at 640 dp.
        ModalBottomSheet(
            properties = ModalBottomSheetProperties(false),
            modifier = Modifier.padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
            onDismissRequest = {
                viewModel.bottomSheetDisplayList.value?.close()
            },
            sheetState = sheetState,
            dragHandle = {},
            content = {
                BottomSheetComposable(
                    isTV = viewModel.isTV(),
                    style = style,
                    list = viewModel.bottomSheetDisplayList.stateValue(),
                    lightMode = viewModel.lightMode.stateValue()
                )
            },
            shape = RectangleShape,
            contentWindowInsets = { WindowInsets(0.dp) },
            sheetMaxWidth = if (style == displayListStyleVideo) Dp.Unspecified else 640.dp
        )
    }
}
