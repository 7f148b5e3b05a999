package de.briritra.ardplayer.lib.compose.modifiers

import java.util.concurrent.CancellationException

/** A signal to stop a `drag` block. */
internal class AnchoredDragFinishedSignal : CancellationException() {
    /**
     * Thrown routinely to end a drag, so stack capture is skipped.
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }
}
