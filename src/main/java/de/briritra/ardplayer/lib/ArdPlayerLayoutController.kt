/*
 * Lets the player drive its host layout: change layout state, apply safe insets, mark itself
 * unavailable, and disable layout gestures by name.
 */
package de.briritra.ardplayer.lib

import androidx.core.graphics.Insets

interface ArdPlayerLayoutController {
    val currentLayoutState: ArdPlayerLayoutState
    fun setLayoutState(state: ArdPlayerLayoutState)
    fun applySafeInsets(insets: Insets)
    fun setPlayerUnavailable(unavailable: Boolean)

    fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String)

}
