/*
 * Declares the handler slots a player view model exposes, each a nullable mutable state flow, plus
 * the bottom-sheet state that goes with the BottomSheet commands.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.DisplayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface ArdPlayerViewModelHandlerInterface : BottomSheet {
    val playerEventHandler: MutableStateFlow<ArdPlayerEventHandler?>
    val callbackHandler: MutableStateFlow<ARDPlayerCallbackHandler?>
    val contentCallbackHandler: MutableStateFlow<ARDPlayerContentCallbackHandler?>
    val contextHandler: MutableStateFlow<ARDPlayerContextHandler?>
    val playlistHandler: MutableStateFlow<ARDPlayerPlaylistHandler?>
    val settingsHandler: MutableStateFlow<ARDPlayerSettingsHandler?>

    /**
     * Gets conceal's completion block and must invoke it before the revealed flag clears and done
     * runs.
     */
    var bottomSheetConcealer: ((done: () -> Unit) -> Unit)?
    val bottomSheetDisplayList: StateFlow<DisplayList?>
    val bottomSheetRevealed: StateFlow<Boolean>
}
