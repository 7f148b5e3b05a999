/*
 * Blocks until it holds the atomic lock and 20 permits of the shared semaphore, taking the free
 * ones at once, then posts a ResetApplyRunnable that gets the permit count and must release
 * everything.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Handler
import java.util.concurrent.Semaphore

class ResetAcquireRunnable(
    private val atomicLock: Semaphore,
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {
        atomicLock.acquire()
        var locked = semaphore.drainPermits()
        while (locked < 20) {
            semaphore.acquireUninterruptibly()
            locked += 1
        }

        handler.post(ResetApplyRunnable(semaphore, locked, atomicLock, wrapper))
    }
}
