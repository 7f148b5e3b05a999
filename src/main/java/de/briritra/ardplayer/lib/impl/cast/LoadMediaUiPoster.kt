/*
 * Hands a cast media load to the handler's thread: run() blocks until it takes a permit from the
 * shared semaphore, then posts a LoadMediaUiTask carrying the load parameters, and that task
 * returns the permit when it finishes.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler
import java.util.concurrent.Semaphore

class LoadMediaUiPoster(private val semaphore: Semaphore,
                        private val handler: Handler,
                        private val sourceThreadBlocker: Semaphore?,
                        private val wrapper: JSCCPlayerWrapper,
                        private val mimetype: String,
                        private val uri: String,
                        private val isLive: Boolean,
                        private val title: String,
                        private val startTime: Double
) : Runnable {

    override fun run() {
        semaphore.acquire()
        handler.post(LoadMediaUiTask(semaphore, sourceThreadBlocker, wrapper, mimetype, uri, isLive, title, startTime))
    }

}
