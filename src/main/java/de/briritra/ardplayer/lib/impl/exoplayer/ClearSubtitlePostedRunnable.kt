/*
 * Forgets the wrapper's current subtitle and switches off text track selection on the player,
 * running on the handler thread and releasing the semaphore in every case.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

import de.briritra.ardplayer.lib.Log

import java.util.concurrent.Semaphore

class ClearSubtitlePostedRunnable(
    private val target: Any,
    private val semaphore: Semaphore,
    private val wrapper: JSExoplayerWrapper,
) : Runnable {
    override fun run() {
        try {
            val player = target as ExoPlayer
            Log.v("[JSExoWrapper][SUB]", "clear subtitle")
            // A blank value makes PlayerListener.onTracksChanged call clearSubtitle again after
            // each track change.
            wrapper.currentSubtitle = ""

            val parameters = player.trackSelectionParameters
            // With no preferred text language and text already disabled, the player is not handed
            // new but identical parameters.
            if (parameters.preferredTextLanguages.isEmpty() && parameters.disabledTrackTypes.contains(
                    C.TRACK_TYPE_TEXT
                )
            ) {
                Log.v("[JSExoWrapper][SUB]", "-> selection already clear, skipping param update")
            } else {
                player.trackSelectionParameters = parameters.buildUpon()
                    .setPreferredTextLanguage(null)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            }
        } finally {
            semaphore.release()
        }
    }

}
