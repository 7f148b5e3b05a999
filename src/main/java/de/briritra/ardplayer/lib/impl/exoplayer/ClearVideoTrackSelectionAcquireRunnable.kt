/*
 * Acquires the semaphore on the calling thread, then posts the video size reset to the handler;
 * the posted runnable releases the permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import java.util.concurrent.Semaphore

class ClearVideoTrackSelectionAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val target: Any,
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(ClearVideoTrackSelectionPostedRunnable(target, semaphore))
    }
}
