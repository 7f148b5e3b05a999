/*
 * Waits for one permit of the shared semaphore, then posts a SeekToApplyRunnable to the handler,
 * which performs the seek and releases that permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

class SeekToAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val context: Any,
    private val wrapper: JSExoplayerWrapper,
    private val secs: Double
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(SeekToApplyRunnable(context, semaphore, wrapper, secs))
    }

}
