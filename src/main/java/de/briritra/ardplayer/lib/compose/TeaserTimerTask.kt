/*
 * Counts a shared timer state down by one on each run. When it reaches zero, the task stops
 * itself, sets the shared cancelled flag, notifies the teaser and moves focus left. Setting
 * cancelled elsewhere makes the next run stop the task without touching the count.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

import de.briritra.ardplayer.lib.model.DisplayNodeTeaser

import java.util.TimerTask

import kotlin.math.max

internal class TeaserTimerTask(
    private val teaser: DisplayNodeTeaser,
    private val focusManager: FocusManager,
    private val cancelled: MutableState<Boolean>,
    private val timer: MutableIntState,
) : TimerTask() {
    override fun run() {
        if (cancelled.value) {
            cancel()
        } else {
            // Clamped at zero, so a count of 0 stays 0 and fires on this run, while a count of 2
            // fires on the second run.
            timer.intValue = max(0, timer.intValue - 1)
            if (timer.intValue <= 0) {
                cancel()
                cancelled.value = true
                teaser.timerFired()
                focusManager.moveFocus(FocusDirection.Left)
            }
        }
    }
}
