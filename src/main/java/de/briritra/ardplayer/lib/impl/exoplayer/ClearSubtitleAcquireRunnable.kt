/*
 * Acquires the semaphore on the calling thread and posts the subtitle clearing to the handler,
 * whose runnable releases the permit when done.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import java.util.concurrent.Semaphore

class ClearSubtitleAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val target: Any,
    private val wrapper: JSExoplayerWrapper,
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(ClearSubtitlePostedRunnable(target, semaphore, wrapper))
    }
}
