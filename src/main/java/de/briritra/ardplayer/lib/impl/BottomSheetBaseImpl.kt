/*
 * Keeps the current list and at most one sheet fragment, and forwards new lists and updates to
 * that sheet while it exists. reveal needs a list set beforehand and a fragment manager. It reuses
 * the existing fragment or creates one in the current style, and calls show only for a new
 * fragment. The sheet reference is cleared either by conceal or by the fragment's onClose from
 * onDestroy.
 */
package de.briritra.ardplayer.lib.impl

import androidx.fragment.app.FragmentManager

import de.briritra.ardplayer.lib.BottomSheet
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.compose.DisplayListStyle
import de.briritra.ardplayer.lib.compose.displayListStyleVideo
import de.briritra.ardplayer.lib.helper.DisplayListBottomSheetFragment
import de.briritra.ardplayer.lib.model.DisplayList
import de.briritra.ardplayer.lib.model.DisplayNodeUpdate

internal class BottomSheetBaseImpl(
    internal var fragmentManager: FragmentManager?
) : BottomSheet {
    private var displayList: DisplayList? = null
    private var sheet: DisplayListBottomSheetFragment? = null

    internal val isShowing: Boolean
        get() = sheet != null

    /**
     * The style is used only when reveal creates a new fragment, so changing it does not affect a
     * sheet already shown.
     */
    var style: DisplayListStyle = displayListStyleVideo

    override fun setDisplayList(list: DisplayList) {
        Log.d(TAG, "setList, sheet: $sheet")
        displayList = list
        sheet?.let { sheet ->
            sheet.displayList = list
        }
    }

    override fun applyUpdate(update: DisplayNodeUpdate) {
        Log.d(TAG, "applyUpdate, sheet: $sheet")
        // Updates sent while no sheet exists are dropped, and the stored list is not updated. A
        // later reveal therefore shows the list as it was last set.
        sheet?.applyUpdate(update)
    }

    override fun reveal(done: () -> Unit) {
        // Without a prior setDisplayList, reveal returns without calling done.
        val displayList = displayList ?: return
        if (fragmentManager == null) {
            Log.w(TAG, "no fragment manager for reveal")
        }
        val fragmentManager = fragmentManager ?: return
        val sheet = (sheet ?: DisplayListBottomSheetFragment(style)).apply {
            this@apply.displayList = displayList
            // The fragment calls this from onDestroy, so isShowing turns false once the sheet is
            // really gone, unless a newer sheet has taken its place meanwhile.
            onClose = {
                Log.d(TAG, "onClose")
                if (this@BottomSheetBaseImpl.sheet === this@apply) this@BottomSheetBaseImpl.sheet = null
            }

            // A sheet that is already showing is only given the list again.
            if (this@BottomSheetBaseImpl.sheet == null) show(fragmentManager, DisplayListBottomSheetFragment.FRAGMENT_TAG)
            // show commits the transaction asynchronously, so done can run before the sheet is
            // actually on screen.
            done()
        }
        this.sheet = sheet
    }

    override fun conceal(done: () -> Unit) {
        Log.v(TAG, "conceal $sheet from $this")
        // done runs at once, even when the fragment posts its dismissal to the main thread.
        sheet?.dismiss()
        sheet = null
        done()
    }

    companion object {
        private const val TAG = "[SheetDialog]"
    }

    init {
        Log.d(TAG, "Create default impl")
    }
}
