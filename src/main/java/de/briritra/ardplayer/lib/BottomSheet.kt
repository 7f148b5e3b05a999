package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.DisplayList
import de.briritra.ardplayer.lib.model.DisplayNodeUpdate

/**
 * The bottom sheet provides commands to control the displayed list. It is implemented by
 * [ArdPlayerViewModelHandlerImpl].
 */
interface BottomSheet {
    /**
     * Makes the bottom sheet show the specified [DisplayList].
     */
    fun setDisplayList(list: DisplayList)

    /**
     * Reveals the bottom sheet.
     */
    fun reveal(done: () -> Unit)

    /**
     * Conceals the bottom sheet and calls [done] afterwards.
     */
    fun conceal(done: () -> Unit)

    /**
     * Applies a [DisplayNodeUpdate] to the current display list.
     */
    fun applyUpdate(update: DisplayNodeUpdate)
}
