/*
 * Acquires the semaphore on the calling thread and posts the player release to the handler, which
 * frees that permit and the optional source-thread blocker.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler

import java.util.concurrent.Semaphore

class DisposeAcquireRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSExoplayerWrapper,
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(DisposePostedRunnable(semaphore, sourceThreadBlocker, wrapper))
    }
}
