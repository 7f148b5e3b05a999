/*
 * On the handler's thread, starts playback on the remote client, then releases the queue semaphore
 * and, if given, the caller's blocker, even on failure.
 */
package de.briritra.ardplayer.lib.impl.cast

import java.util.concurrent.Semaphore

internal class PlayRunOnUiCall(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val player: JSCCPlayerWrapper) : Runnable {
    override fun run() {
        try {
            player.mediaClient.play()
        } finally {
            semaphore.release()
            if (sourceThreadBlocker != null) sourceThreadBlocker.release()
        }
    }
}
