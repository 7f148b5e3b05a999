/*
 * Picks an audio track of the current cast media and makes it the active audio track, returning
 * the semaphore permit and the optional blocker afterwards.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaTrack
import java.util.concurrent.Semaphore

class SelectAudioUiTask(private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?, private val wrapper: JSCCPlayerWrapper, private val language: String, private val longId: Long) : Runnable {

    override fun run() {
        try {
            // With no media status the list is empty and nothing is changed.
            val mediaTracks = wrapper.mediaClient.mediaStatus?.mediaInfo?.mediaTracks ?: listOf()
            var trackOfInterest = mediaTracks.firstOrNull { it.type == MediaTrack.TYPE_AUDIO && it.language == language && it.id == longId }
            // Fallback order is language plus id, then id alone, then language alone; with tracks
            // 2 "de" and 3 "en", a request for "en" with id 2 picks track 2.
            if (trackOfInterest == null) {
                trackOfInterest = mediaTracks.firstOrNull { it.type == MediaTrack.TYPE_AUDIO && it.id == longId }
                if (trackOfInterest == null) {
                    trackOfInterest = mediaTracks.firstOrNull { it.type == MediaTrack.TYPE_AUDIO && it.language == language }
                }
            }

            if (trackOfInterest != null) {
                wrapper.replaceActiveMediaTrack(MediaTrack.TYPE_AUDIO, trackOfInterest.id)
            }
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }
}
