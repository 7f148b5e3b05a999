/*
 * Stores the url under its minimum width in the wrapper's images map while holding the given
 * semaphore, which is released even if the write throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import java.util.concurrent.Semaphore

class AddImageAtomicRunnable(
    private val semaphore: Semaphore,
    private val wrapper: JSExoplayerWrapper,
    private val minWidth: Int,
    private val url: String,
) : Runnable {
    override fun run() {
        semaphore.acquire()
        try {
            wrapper.images.put(minWidth, url)
        } finally {
            semaphore.release()
        }
    }
}
