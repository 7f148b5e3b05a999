/*
 * Removes the minimum and maximum video size limits from the player's track selection on the
 * handler thread, so any resolution may be picked; the semaphore is released regardless.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.Semaphore

class ClearVideoTrackSelectionPostedRunnable(
    private val target: Any,
    private val semaphore: Semaphore,
) : Runnable {
    override fun run() {
        try {
            val player = target as ExoPlayer
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMinVideoSize(0, 0)
                .clearVideoSizeConstraints()
                .build()
        } finally {
            semaphore.release()
        }
    }
}
