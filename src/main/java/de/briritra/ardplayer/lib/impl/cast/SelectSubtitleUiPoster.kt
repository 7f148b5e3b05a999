/*
 * Blocks until it holds a permit of the shared semaphore, then posts a SelectSubtitleUiTask for
 * the requested kind and language to the handler, which releases the permit when done.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class SelectSubtitleUiPoster(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val kind: String,
    private val wrapper: JSCCPlayerWrapper,
    private val language: String
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(
            SelectSubtitleUiTask(
                semaphore,
                sourceThreadBlocker,
                kind,
                wrapper,
                language
            )
        )
    }
}
