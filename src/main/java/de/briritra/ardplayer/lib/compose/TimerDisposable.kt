/*
 * Cancels the wrapped Timer when the owning effect is disposed, dropping its scheduled tasks.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.runtime.DisposableEffectResult

import java.util.Timer

internal class TimerDisposable(private val timer: Timer) : DisposableEffectResult {
    override fun dispose() {
        timer.cancel()
    }
}
