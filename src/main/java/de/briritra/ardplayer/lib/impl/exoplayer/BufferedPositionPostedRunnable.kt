/*
 * Reads the player's buffered position on the handler thread, stores it in seconds in the shared
 * ref, and then wakes the waiting caller.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

class BufferedPositionPostedRunnable(
    private val returnVal: Ref.ObjectRef<Double>,
    private val target: Any,
    private val sourceThreadSemaphore: Semaphore,
    private val semaphore: Semaphore,
) : Runnable {
    override fun run() {
        try {
            // Milliseconds become seconds, e.g. 12500 gives 12.5.
            returnVal.element = (target as ExoPlayer).bufferedPosition / 1000.0
        } finally {
            // Released in finally, so the caller wakes even if the cast or read throws; returnVal
            // then keeps its earlier value.
            sourceThreadSemaphore.release()
            semaphore.release()
        }
    }
}
