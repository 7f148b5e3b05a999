/*
 * Shows a DisplayList as Compose content inside a Material BottomSheetDialog. Lists come in
 * through the displayList setter or applyUpdate from any thread. They are posted to LiveData, and
 * on the main thread they reach both the composable, through a flow collected as state, and the
 * accessibility pane title. Width, peek height and initial expansion are fixed when the dialog is
 * created, from the style, the orientation, the TV flag and the list's focus request. dismiss
 * closes the list and moves the real dismissal to the main thread, and onDestroy closes the list
 * and runs onClose once before clearing it.
 */
package de.briritra.ardplayer.lib.helper

import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.ViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.dpInt
import de.briritra.ardplayer.lib.isTV
import de.briritra.ardplayer.lib.compose.BottomSheetComposable
import de.briritra.ardplayer.lib.compose.DisplayListStyle
import de.briritra.ardplayer.lib.compose.displayListStyleVideo
import de.briritra.ardplayer.lib.model.DisplayList
import de.briritra.ardplayer.lib.model.DisplayNodeUpdate

internal class DisplayListBottomSheetFragment(
    val style: DisplayListStyle = displayListStyleVideo
) : BottomSheetDialogFragment() {
    private val liveDisplayList: MutableLiveData<DisplayList?> by lazy { MutableLiveData(null) }
    val isTV: Boolean by lazy { requireContext().isTV }
    var dismissed = false

    init {
        Log.d(TAG, "create instance")
        // Retaining the instance keeps the fragment, with its list and onClose, across
        // configuration changes instead of recreating it.
        retainInstance = true
    }

    /** The list last set or updated, which the main thread may not have delivered yet. */
    @Volatile
    private var latestDisplayList: DisplayList? = null

    /**
     * The getter returns only the delivered value, so right after a set from a background thread
     * it can still return the older list. That is why applyUpdate reads latestDisplayList instead.
     */
    var displayList: DisplayList?
        get() = liveDisplayList.value
        set(value) {
            Log.d(TAG, "setList")
            latestDisplayList = value
            // postValue may be called from any thread. If several lists are posted before the main
            // thread runs, only the last one is delivered.
            liveDisplayList.postValue(value)
        }

    fun applyUpdate(update: DisplayNodeUpdate) {
        Log.d(TAG, "applyUpdate")
        // The update is applied to the last list set or updated, delivered or not, and nothing
        // happens while no list is set.
        latestDisplayList?.let { list ->
            displayList = list.applyUpdate(update)
        }
    }

    var onClose: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // This keeps the accessibility pane title in step with each list that is delivered,
            // while this view exists.
            liveDisplayList.observe(viewLifecycleOwner) {
                ViewCompat.setAccessibilityPaneTitle(this, it?.title)
            }
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // remember keeps a single flow across recompositions, so collection is not
                // restarted each time. The state starts as null until the first list arrives.
                val displayList = remember { liveDisplayList.asFlow() }.collectAsState(null).value
                // This reads the delivered list's player and falls back to false when the list,
                // the player reference or its target is null.
                val isLightMode = this@DisplayListBottomSheetFragment.displayList?.player?.get()?.lightMode ?: false
                val connection = if (!isTV) {
                    rememberNestedScrollInteropConnection()
                } else {
                    null
                }
                BottomSheetComposable(
                    isTV = isTV,
                    style = style,
                    list = displayList,
                    lightMode = isLightMode,
                    nestedScrollInterop = connection
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            setDismissWithAnimation(true)
            behavior.maxWidth = if (style == displayListStyleVideo) {
                BottomSheetBehavior.PEEK_HEIGHT_AUTO
            } else {
                640.dpInt
            }

            if (this.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // limit fullscreen display height in landscape orientation when video is visible
                behavior.peekHeight = if (style == displayListStyleVideo) {
                    200.dpInt
                } else {
                    // Styles other than video get the full physical screen height in pixels as
                    // peek height.
                    Resources.getSystem().displayMetrics.heightPixels
                }
            }

            // expand fully on tv, elsewhere only when a focus is requested
            if (!isTV) {
                // This reads the list already delivered when the dialog is built. A null list, a
                // null focusRequest or a blank one leaves the default state unchanged.
                displayList?.focusRequest?.let {
                    if (it.isNotBlank()) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            } else {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun dismiss() {
        Log.d(TAG, "dismiss")
        // The flag is set before the dismissal itself, so a later onResume can see that a
        // dismissal was requested.
        displayList?.close()
        dismissed = true

        // make sure dismiss does not occur from a background thread
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            super.dismiss()
        } else {
            Handler(Looper.getMainLooper()).post {
                super.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A fragment that was dismissed but resumes again is dismissed once more. The state-loss
        // variant does not throw if state has already been saved.
        if (dismissed) {
            Log.w(TAG, "resumed from dismissed state - dismissing")
            super.dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // properly cleanup when fragment is destroyed
        displayList?.close()
        // Setting null clears latestDisplayList and posts null, so a later applyUpdate does
        // nothing.
        displayList = null
        onClose?.invoke()
        onClose = null

    }

    companion object {
        internal const val FRAGMENT_TAG = "ArdPlayerLibDisplayListModalBottomSheetFragment"
        const val TAG = "[SheetFragment]"
    }
}
