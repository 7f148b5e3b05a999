/*
 * On the handler's thread, starts playback; if the wrapper was stopped, it first reloads the
 * current media and prepares it.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore

internal class PlayPostRunnable(private val context: Any, private val semaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            val exoPlayer = (context as ExoPlayer)
            if (wrapper.isStopped) {
                // Cleared before the reload; when currentMedia is null, play is still called
                // without reloading.
                wrapper.isStopped = false

                val media = wrapper.currentMedia
                if (media != null) {
                    // Live items restart at 0, others at stoppedAt, so stoppedAt 42000 resumes a
                    // non-live item at 42000 ms; the live check reads the item still loaded before
                    // the replacement.
                    exoPlayer.setMediaItem(
                        media,
                        if (exoPlayer.isCurrentMediaItemLive) 0L else wrapper.stoppedAt
                    )
                    exoPlayer.prepare()
                }
            }
            exoPlayer.play()
        } finally {
            semaphore.release()
        }
    }
}
