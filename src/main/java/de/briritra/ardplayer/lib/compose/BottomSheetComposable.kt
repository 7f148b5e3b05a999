/*
 * Hosts a display list in a sheet. It passes the TV flag, the list style and light mode down
 * through composition locals, applies the theme and renders the list. On TV, focus moves right
 * into the sheet whenever the list id changes, unless the list names its own focus target. The
 * back action depends on the list's showBack flag, and nothing is rendered when the list is null.
 */
package de.briritra.ardplayer.lib.compose

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager

import de.briritra.ardplayer.lib.model.DisplayList

@Composable
fun BottomSheetComposable(
    isTV: Boolean = false,
    style: DisplayListStyle = displayListStyleVideo,
    list: DisplayList?,
    lightMode: Boolean = false,
    nestedScrollInterop: NestedScrollConnection? = null
) {
    CompositionLocalProvider(
        LocalSystemConfig provides SystemConfig(isTV),
        LocalDisplayListStyle provides style,
        LocalLightModeActive provides lightMode
    ) {
        // The theme reads light mode back from the local provided just above, so it always matches
        // the lightMode argument.
        ArdPlayerTheme(lightMode = LocalLightModeActive.current) {
            if (isTV) {
                val focusManager = LocalFocusManager.current
                // Keyed on the list id, so focus moves only when a list with a different id
                // arrives, not on every recomposition.
                LaunchedEffect(list?.id) {
                    // Move focus into the sheet unless the list requests a specific focus target
                    if (list != null && list.focusRequest.isNullOrBlank()) {
                        focusManager.moveFocus(FocusDirection.Right)
                    }
                }
            }
            list?.let {
                // Back presses are intercepted only while a list is present.
                BackHandler {
                    if (it.showBack) {
                        list.back()
                    } else {
                        list.close()
                    }
                }
                // The nested-scroll connection is attached only when one is passed.
                ComposeDisplayList(
                    list,
                    if (nestedScrollInterop != null) Modifier.nestedScroll(nestedScrollInterop) else Modifier
                )
            }
        }
    }
}
