/*
 * Activates the first text track of the current cast media whose language and subtype match the
 * request, working on the handler's thread, and releases the semaphore permit and the optional
 * blocker in finally.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaTrack
import de.briritra.ardplayer.lib.model.SubtitleKind
import java.util.concurrent.Semaphore

class SelectSubtitleUiTask(private val semaphore: Semaphore,
                           private val sourceThreadBlocker: Semaphore?,
                           private val kind: String,
                           private val wrapper: JSCCPlayerWrapper,
                           private val language: String) : Runnable {

    override fun run() {
        try {
            // Only a kind equal to the closed-captions string value maps to SUBTYPE_CAPTIONS; any
            // other kind, including unknown ones, is treated as subtitles.
            val subtype =
                if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal) MediaTrack.SUBTYPE_CAPTIONS else MediaTrack.SUBTYPE_SUBTITLES
            var trackOfInterest = wrapper.mediaClient.mediaStatus?.mediaInfo?.mediaTracks?.firstOrNull {
                it.type == MediaTrack.TYPE_TEXT && it.language == language && it.subtype == subtype
            }
            // Only subtitle requests fall back to same-language text tracks whose subtype is
            // SUBTYPE_NONE or SUBTYPE_UNKNOWN.
            if (trackOfInterest == null && subtype == MediaTrack.SUBTYPE_SUBTITLES) {
                trackOfInterest = wrapper.mediaClient.mediaStatus?.mediaInfo?.mediaTracks?.firstOrNull {
                    it.type == MediaTrack.TYPE_TEXT && it.language == language && (it.subtype == MediaTrack.SUBTYPE_NONE || it.subtype == MediaTrack.SUBTYPE_UNKNOWN)
                }
            }

            // With no media status or no matching track, the active tracks stay as they are.
            if (trackOfInterest != null) {
                wrapper.replaceActiveMediaTrack(MediaTrack.TYPE_TEXT, trackOfInterest.id)
            }
        } finally {
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }
}
