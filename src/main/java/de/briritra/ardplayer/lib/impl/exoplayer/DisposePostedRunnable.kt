package de.briritra.ardplayer.lib.impl.exoplayer

import java.util.concurrent.Semaphore

class DisposePostedRunnable(
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSExoplayerWrapper,
) : Runnable {
    override fun run() {
        try {
            wrapper.releaseExoPlayerResources()
        } finally {
            // Both semaphores are released even if releasing the player throws, so no waiting
            // thread hangs.
            semaphore.release()
            // unblock the source thread if it waits for the release
            sourceThreadBlocker?.release()
        }
    }
}
