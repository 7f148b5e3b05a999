/*
 * Sets the playback speed on the handler's thread; PlaybackParameters(speed) keeps the default
 * pitch. The permit is released in finally, even when the cast throws.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore

internal class SetPlaybackSpeedTask(private val context: Any, private val semaphore: Semaphore, private val speed: Float) : Runnable {
    override fun run() {
        try {
            val player = context as ExoPlayer
            player.playbackParameters = PlaybackParameters(speed)
        } finally {
            semaphore.release()
        }
    }
}
