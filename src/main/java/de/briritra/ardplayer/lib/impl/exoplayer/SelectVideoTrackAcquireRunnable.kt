/*
 * Waits for one permit of the shared semaphore, then posts a SelectVideoTrackApplyRunnable with
 * the requested width and height.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

class SelectVideoTrackAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val context: Any,
    private val width: Int,
    private val height: Int
) : Runnable {

    override fun run() {
        semaphore.acquire()
        handler.post(SelectVideoTrackApplyRunnable(context, semaphore, width, height))
    }
}
