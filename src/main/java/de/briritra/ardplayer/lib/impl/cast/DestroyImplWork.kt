/*
 * Detaches the wrapper's media client callback, which is both its status callback and its progress
 * listener, and removes the cast listener from the current session. Both semaphores are released
 * afterwards even if a step throws.
 */
package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

class DestroyImplWork (
    private val semaphore: Semaphore,
    private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper
) : Runnable {
    override fun run() {
        try {
            wrapper.mediaClient.unregisterCallback(wrapper.mediaClientCallback)
            wrapper.mediaClient.removeProgressListener(wrapper.mediaClientCallback)
            wrapper.sessionManager.currentCastSession?.removeCastListener(wrapper.castListener)
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }
}
