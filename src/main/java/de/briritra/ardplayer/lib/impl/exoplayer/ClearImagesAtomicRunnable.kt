/*
 * Empties the wrapper's images map while holding the given semaphore, which is released even if
 * clearing throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import java.util.concurrent.Semaphore

class ClearImagesAtomicRunnable(
    private val semaphore: Semaphore,
    private val wrapper: JSExoplayerWrapper,
) : Runnable {
    override fun run() {
        semaphore.acquire()
        try {
            wrapper.images.clear()
        } finally {
            semaphore.release()
        }
    }
}
