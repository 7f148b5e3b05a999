/*
 * On the handler's thread, points the player at the owner's current video surface, or clears the
 * player's surface when the owner has none.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.Player.COMMAND_SET_VIDEO_SURFACE
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore

internal class UpdateSurfaceViewTask(private val context: Any, private val semaphore: Semaphore, private val wrapper: JSExoplayerWrapper) : Runnable {
    override fun run() {
        try {
            val player = context as ExoPlayer
            // Does nothing when the player does not offer the set-surface command; the permit is
            // still released in finally.
            if (player.isCommandAvailable(COMMAND_SET_VIDEO_SURFACE)) {
                wrapper.owner.currentVideoSurface?.also {
                    player.setVideoSurface(it)
                } ?: player.clearVideoSurface()
            }
        } finally {
            semaphore.release()
        }
    }
}
