/*
 * On the handler's thread, pauses the player and dispatches MediaElementEvents.PAUSE through the
 * wrapper, then releases the shared permit in finally.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import java.util.concurrent.Semaphore

internal class PausePostRunnable(private val context: Any, private val semaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            val exoPlayer = context as ExoPlayer
            // When the wrapper is stopped, nothing happens and no PAUSE event is sent.
            if (!wrapper.isStopped) {
                exoPlayer.pause()
                wrapper.dispatch(MediaElementEvents.PAUSE)
            }
        } finally {
            semaphore.release()
        }
    }
}
