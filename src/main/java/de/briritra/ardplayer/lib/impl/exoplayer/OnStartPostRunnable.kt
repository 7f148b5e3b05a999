/*
 * On the handler's thread, has the wrapper create a new player instance and runs any pending
 * reInitInlineOnStart callback once with it.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import java.util.concurrent.Semaphore

internal class OnStartPostRunnable(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            wrapper.createExoInstance()
            wrapper.reInitInlineOnStart?.invoke(wrapper.exoPlayer)
            // Cleared only after a successful call; if the callback throws, it stays set.
            wrapper.reInitInlineOnStart = null
        } finally {
            semaphore.release()
            // A null sourceThreadBlocker means no caller is waiting.
            sourceThreadBlocker?.release()
        }
    }
}
