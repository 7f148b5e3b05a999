package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

class StopRunnable(
    private val semaphoreDelegate: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {

    override fun run() {
        try {
            wrapper.mediaClient.stop()
        } finally {
            // Released in finally so a throwing stop() never leaves a permit held.
            semaphoreDelegate.release()
            sourceThreadBlocker?.release()
        }

    }
}
