/*
 * On the handler's thread, pauses the remote client, then releases the queue semaphore and, if
 * given, the caller's blocker, even when pause throws.
 */
package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

internal class PauseRunOnUiCall(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper) : Runnable {
    override fun run() {
        try {
            player.mediaClient.pause()
        } finally {
            semaphore.release()
            if (sourceThreadBlocker != null) sourceThreadBlocker.release()
        }
    }
}
