/*
 * Stops the remote media client on the handler's thread and, even if stop throws, returns the
 * permit and releases the optional caller blocker.
 */
package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

class StopRunnable(
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {

    override fun run() {
        try {
            wrapper.mediaClient.stop()
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }

    }
}
