package de.briritra.ardplayer.lib

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The sticky audio player always is in one of the following 3 states:
 * 1. Hidden
 * 2. Collapsed with height `AUDIO_PLAYER_COLLAPSED_HEIGHT`
 * 3. Expanded
 */
class ArdPlayerStickyAudioBehaviour<V: View> internal constructor(ctx: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(
    ContextThemeWrapper(ctx, R.style.AudioStickyBottomSheetStyle), attrs
),
    ArdPlayerLayoutController {

    /**
     * Held weakly so the behaviour never keeps a detached sheet view alive; null means insets
     * still have to be requested for the next laid-out child.
     */
    private var childViewRef by weakReference<V?>()
    private val layoutGestureLocks = mutableSetOf<String>()
    private var storedLayoutState: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN
    private var playerAvailable = false
    /**
     * While the player is unavailable this reports HIDDEN but keeps the stored state, so the
     * earlier state comes back once the player becomes available again.
     */
    override var currentLayoutState: ArdPlayerLayoutState
        get() = if (playerAvailable) storedLayoutState else ArdPlayerLayoutState.HIDDEN
        set(value) { storedLayoutState = value }

    private var slideCallback: StickyAudioBottomSheetCallbackWrapper? = null

    class StickyAudioBottomSheetCallbackWrapper(internal val wrapped: StickyAudioSlideCallback) : BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Currently unused
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            wrapped.onSlide(slideOffset)
        }
    }

    interface StickyAudioSlideCallback {
        /**
         * This is called when the bottom sheet slides up or down.
         */
        fun onSlide(slideOffset: Float)
    }

    init {
        isFitToContents = true
        peekHeight = GlobalConfig.AUDIO_PLAYER_COLLAPSED_HEIGHT.value.dpInt
        isHideable = false
        isDraggable = true
        // we explicitly take account of the bottom safe area, so remove that from the gesture areas;
        // this allows the user to interact with the app navigation at the very bottom of the screen
        isGestureInsetBottomIgnored = true

        addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (playerAvailable) {
                    // Only settled states are recorded. DRAGGING and SETTLING keep the previous
                    // value, and HALF_EXPANDED counts as EXPANDED because the layout state has no
                    // half step.
                    currentLayoutState = when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> currentLayoutState
                        BottomSheetBehavior.STATE_SETTLING -> currentLayoutState
                        BottomSheetBehavior.STATE_COLLAPSED -> ArdPlayerLayoutState.COLLAPSED
                        BottomSheetBehavior.STATE_EXPANDED -> ArdPlayerLayoutState.EXPANDED
                        BottomSheetBehavior.STATE_HIDDEN -> ArdPlayerLayoutState.HIDDEN
                        BottomSheetBehavior.STATE_HALF_EXPANDED -> ArdPlayerLayoutState.EXPANDED
                        else -> currentLayoutState
                    }
                }
            }
        })

        // playerAvailable is still false here, so every matched branch leaves the sheet hidden.
        // The mapped state is stored and restored when the player becomes available.
        when(state) {
            BottomSheetBehavior.STATE_EXPANDED -> setLayoutState(ArdPlayerLayoutState.EXPANDED)
            BottomSheetBehavior.STATE_COLLAPSED -> setLayoutState(ArdPlayerLayoutState.COLLAPSED)
            BottomSheetBehavior.STATE_HIDDEN -> setLayoutState(ArdPlayerLayoutState.HIDDEN)
        }
    }

    /**
     * Sets [callback] as the sole receiver of [StickyAudioSlideCallback.onSlide], removing any previously set
     * callback. Only one such callback may be active at a time.
     */
    fun setSlideCallback(callback: StickyAudioSlideCallback) {
        // Passing the already registered callback again does nothing: no second registration and
        // no second initial report.
        if (slideCallback?.wrapped != callback) {
            slideCallback?.let { removeBottomSheetCallback(it) }

            val wrapped = StickyAudioBottomSheetCallbackWrapper(callback)
            addBottomSheetCallback(wrapped)
            slideCallback = wrapped

            // report the current position once so that the callback starts in the expected state
            callback.onSlide(when (currentLayoutState) {
                ArdPlayerLayoutState.HIDDEN -> -1f
                ArdPlayerLayoutState.COLLAPSED -> 0f
                ArdPlayerLayoutState.EXPANDED -> 1f
            })
        }
    }

    fun removeSlideCallback(callback: StickyAudioSlideCallback) {
        if (slideCallback?.wrapped == callback) {
            slideCallback?.let { removeBottomSheetCallback(it) }
            slideCallback = null
        }
    }

    override fun setPlayerUnavailable(unavailable: Boolean) {
        // Acts only when availability actually changes. Re-applying the current state then either
        // hides the sheet or restores the stored state.
        if (playerAvailable == unavailable) {
            playerAvailable = !unavailable
            setLayoutState(currentLayoutState)
        }
    }

    override fun applySafeInsets(insets: Insets) {
        Log.v("[Utils]", "applySafeInsets $insets")
        // The collapsed height plus the bottom inset. For example, if the collapsed height is 64 px and
        // insets.bottom is 48, the peek height is 112.
        peekHeight = GlobalConfig.AUDIO_PLAYER_COLLAPSED_HEIGHT.value.dpInt + insets.bottom
    }

    override fun setLayoutState(state: ArdPlayerLayoutState) {
        // the sheet can only be hidden while it is hideable
        if (state == ArdPlayerLayoutState.HIDDEN || !playerAvailable) {
            isHideable = true
        }
        if (!playerAvailable) {
            this.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            this.state = when(state) {
                ArdPlayerLayoutState.HIDDEN -> BottomSheetBehavior.STATE_HIDDEN
                ArdPlayerLayoutState.COLLAPSED -> BottomSheetBehavior.STATE_COLLAPSED
                ArdPlayerLayoutState.EXPANDED -> BottomSheetBehavior.STATE_EXPANDED
            }
        }
        // Stored even when the sheet was forced hidden, so it can be restored later.
        currentLayoutState = state
        // Hideable is cleared only after the new state is set, so a visible sheet cannot then be
        // dragged to hidden.
        if (state != ArdPlayerLayoutState.HIDDEN && playerAvailable) isHideable = false
    }

    override fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String) {
        if (disabled) {
            layoutGestureLocks.add(lockName)
            // set layout state anew as draggability may have affected state
            setLayoutState(currentLayoutState)
        } else {
            layoutGestureLocks.remove(lockName)
        }

        // Dragging stays off while any named lock is held. Adding a held name again or removing a
        // name that is not held changes nothing.
        isDraggable = layoutGestureLocks.isEmpty()
    }

    override fun onLayoutChild(
        parent: CoordinatorLayout,
        child: V,
        layoutDirection: Int
    ): Boolean {
        // request insets once for a new child view so that the peek height includes the bottom inset
        if (childViewRef == null) {
            childViewRef = child

            if (child.isAttachedToWindow) {
                ViewCompat.requestApplyInsets(child)
            } else {
                child.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // The listener removes itself first, so insets are requested only once per
                        // attach.
                        v.removeOnAttachStateChangeListener(this)
                        ViewCompat.requestApplyInsets(v)
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
        }
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onAttachedToLayoutParams(layoutParams: CoordinatorLayout.LayoutParams) {
        super.onAttachedToLayoutParams(layoutParams)
        // Cleared so that the next onLayoutChild requests insets again for the new child.
        childViewRef = null
    }

    override fun onDetachedFromLayoutParams() {
        super.onDetachedFromLayoutParams()
        childViewRef = null
    }
}
