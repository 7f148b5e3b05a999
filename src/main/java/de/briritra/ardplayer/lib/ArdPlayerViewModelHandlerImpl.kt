/*
 * Holds the player's handler slots and the bottom-sheet state as state flows. Each handler slot is
 * a nullable MutableStateFlow that callers set and observe. The display list and revealed flag
 * live in internal mutable flows and are exposed read-only. reveal sets the flag and calls done at
 * once, while conceal routes its completion through the optional concealer, so the flag clears
 * only when that concealer runs the block.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.DisplayList
import de.briritra.ardplayer.lib.model.DisplayNodeUpdate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ArdPlayerViewModelHandlerImpl : ArdPlayerViewModelHandlerInterface {
    override val playerEventHandler: MutableStateFlow<ArdPlayerEventHandler?> = MutableStateFlow(null)
    override val callbackHandler: MutableStateFlow<ARDPlayerCallbackHandler?> = MutableStateFlow(null)
    override val contentCallbackHandler: MutableStateFlow<ARDPlayerContentCallbackHandler?> = MutableStateFlow(null)
    override val contextHandler: MutableStateFlow<ARDPlayerContextHandler?> = MutableStateFlow(null)
    override val playlistHandler: MutableStateFlow<ARDPlayerPlaylistHandler?> = MutableStateFlow(null)
    override val settingsHandler: MutableStateFlow<ARDPlayerSettingsHandler?> = MutableStateFlow(null)

    internal val _bottomSheetDisplayList: MutableStateFlow<DisplayList?> = MutableStateFlow(null)
    internal val _bottomSheetRevealed: MutableStateFlow<Boolean> = MutableStateFlow(false)
    override var bottomSheetConcealer by weakReference<((() -> Unit) -> Unit)?>(null)
    override val bottomSheetDisplayList: StateFlow<DisplayList?> = _bottomSheetDisplayList.asStateFlow()
    override val bottomSheetRevealed: StateFlow<Boolean> = _bottomSheetRevealed.asStateFlow()

    override fun setDisplayList(list: DisplayList) {
        _bottomSheetDisplayList.value = list
    }

    override fun reveal(done: () -> Unit) {
        _bottomSheetRevealed.value = true
        done()
    }

    override fun conceal(done: () -> Unit) {
        // With no concealer set, the fallback invokes the block immediately, so the flag clears
        // and done runs synchronously.
        val block: () -> Unit = {
            Log.v("[Utils]", "conceal bottom sheet done")
            _bottomSheetRevealed.value = false
            done()
        }
        (bottomSheetConcealer ?: { it.invoke() }).invoke(block)
    }

    override fun applyUpdate(update: DisplayNodeUpdate) {
        // While no display list has been set, the value stays null and the update is dropped.
        _bottomSheetDisplayList.value = _bottomSheetDisplayList.value?.applyUpdate(update)
    }
}
