/*
 * Stops the player on the handler's thread. Before that it marks the wrapper as stopped and saves
 * the current position in stoppedAt. The permit is released in finally.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore

internal class StopTask(private val context: Any, private val semaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            val player = context as ExoPlayer
            wrapper.isStopped = true
            wrapper.stoppedAt = player.currentPosition
            player.stop()
        } finally {
            semaphore.release()
        }
    }
}
