package de.briritra.ardplayer.lib

import android.app.PendingIntent

import androidx.fragment.app.FragmentManager

import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl

/**
 * Interface implemented by apps that use the de.briritra.ardplayer library
 */
interface ARDPlayerContextHandler {

    /**
     * simply create and return a new [BottomSheet] object that is managed entirely by the player lib.
     */
    fun createBottomSheet(): BottomSheet? {
        // Without a FragmentManager no bottom sheet can be built, so the failure is logged and
        // null returned.
        val fm = provideFragmentManager() ?: run {
            Log.e(
                "[ArdPlayerEventHandler]",
                "Could not reveal BottomSheet, neither bottomSheet nor provideFragmentManager implemented on ArdPlayerEventHandler"
            )
            return null
        }
        return BottomSheetBaseImpl(fm)
    }

    /**
     * Deprecated:
     * implement provideFragmentManager or createBottomSheet instead
     */

    @Deprecated(
        "implement createBottomSheet() or provideFragmentManager() instead",
        ReplaceWith("createBottomSheet()")
    )
    /**
     * Each read builds a new BottomSheet, because the getter delegates to createBottomSheet().
     */
    val bottomSheet: BottomSheet?
        get() = createBottomSheet()

    /**
     * callback to react on the fullscreen button
     * Is called on every change.
     * Contains true if fullscreen turned on
     */
    fun onFullscreenChange(fullscreen: Boolean) {
        // The default only logs, so fullscreen changes have no native effect unless this is
        // overridden.
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onFullscreenChange")
    }

    /**
     * These null defaults mean no pending intent, recommendation handler or PiP handler is
     * supplied unless overridden.
     */
    val pendingIntent: PendingIntent? get() {
        return null
    }

    val recommendationHandler: RecommendationHandler? get() {
        return null
    }

    val pipHandler: PiPHandler? get() {
        return null
    }

    /**
     * called by the default bottom sheet implementation to display a bottom sheet fragment.
     * might return null in which the failure to show a bottom sheet is logged
     */
    fun provideFragmentManager(): FragmentManager? {
        return null
    }
}
