/*
 * Calls prepare on the player on the handler's thread and releases the shared permit in finally,
 * even if the cast fails.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore

internal class LoadPostRunnable(private val context: Any, private val semaphore: Semaphore) : Runnable {
    override fun run() {
        try {
            (context as ExoPlayer).prepare()
        } finally {
            semaphore.release()
        }
    }
}
