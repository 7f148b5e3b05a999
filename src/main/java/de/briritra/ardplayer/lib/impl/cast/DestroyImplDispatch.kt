/*
 * Acquires the shared semaphore's permit and posts a DestroyImplWork to the handler, which
 * releases it after detaching the wrapper's callbacks and listener.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler

import java.util.concurrent.Semaphore

class DestroyImplDispatch(
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(
            DestroyImplWork(semaphore, sourceThreadBlocker, wrapper)
        )
    }
}
