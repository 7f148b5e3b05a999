/*
 * Runs on the handler's thread to register the cast listener on the current cast session, if there
 * is one. The finally block frees the shared semaphore and any waiting caller even when the call
 * throws.
 */
package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

class AddCastListenerWork(
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper,
    private val castListener: CastListener
) : Runnable {
    override fun run() {
        try {
            wrapper.sessionManager.currentCastSession?.addCastListener(castListener)
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }
}
