/*
 * Acquires a permit on the shared semaphore, then posts an AddCastListenerWork to the handler,
 * which returns that permit after registering the listener.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.Handler

import java.util.concurrent.Semaphore

class AddCastListenerDispatch (
    private val semaphore: Semaphore,
    private val handler: Handler,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper,
    private val castListener: CastListener
) : Runnable {
    override fun run() {
        semaphore.acquire()
        handler.post(
            AddCastListenerWork(semaphore, sourceThreadBlocker, wrapper, castListener)
        )
    }
}
