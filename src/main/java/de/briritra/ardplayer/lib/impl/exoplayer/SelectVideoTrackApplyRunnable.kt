/*
 * Restricts video track selection to a requested resolution on the handler thread and releases the
 * permit afterwards.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Semaphore

class SelectVideoTrackApplyRunnable(
    private val context: Any,
    private val semaphore: Semaphore,
    private val width: Int,
    private val height: Int
) : Runnable {
    override fun run() {

        try {
            val player = context as ExoPlayer

            // Allows one pixel either way: for 1280x720, only tracks from 1279x719 to 1281x721
            // qualify.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMinVideoSize(width - 1, height - 1)
                .setMaxVideoSize(width + 1, height + 1)
                .build()

        } finally {
            semaphore.release()
        }

    }
}
