/*
 * Posts an OnResultUiTask to the handler after taking a permit from the shared semaphore; run()
 * blocks until a permit is free.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class OnResultUiPoster(private val semaphore: Semaphore,
                       private val handler: Handler,
                       private val sourceThreadBlocker: Semaphore?,
                       private val wrapper: JSCCPlayerWrapper) : Runnable {

    override fun run() {
        semaphore.acquire()
        handler.post(OnResultUiTask(semaphore, sourceThreadBlocker, wrapper))
    }
}
