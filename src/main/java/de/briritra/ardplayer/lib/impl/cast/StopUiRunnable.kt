/*
 * Takes a permit from semaphore, then posts StopRunnable to handler, which gives it back after
 * stopping, so a stop waits while another task holds it.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class StopUiRunnable(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(StopRunnable(semaphore, sourceThreadBlocker, wrapper))
    }
}
