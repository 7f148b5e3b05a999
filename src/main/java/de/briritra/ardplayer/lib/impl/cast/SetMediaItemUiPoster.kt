/*
 * Waits for a permit of the shared semaphore, then posts a SetMediaItemUiTask for the wrapper to
 * the handler; the task gives the permit back.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class SetMediaItemUiPoster(private val semaphore: Semaphore,
                           private val handler: Handler,
                           private val sourceThreadBlocker: Semaphore?,
                           private val wrapper: JSCCPlayerWrapper) : Runnable {

    override fun run() {
        semaphore.acquire()
        handler.post(SetMediaItemUiTask(semaphore, sourceThreadBlocker, wrapper))
    }

}
