/*
 * Applies a subtitle language and kind on the handler thread, updating the wrapper and the
 * player's text preferences only on change, and always releasing the permit.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.SubtitleKind
import java.util.concurrent.Semaphore

class SelectSubtitleApplyRunnable(
    private val context: Any,
    private val semaphore: Semaphore,
    private val language: String?,
    private val kind: String?,
    private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {

        try {
            val player = context as ExoPlayer
            Log.v("[JSExoWrapper][SUB]", "set subtitle $language $kind")

            // A null language is stored as an empty string, so a later null request still compares
            // unequal and is applied again.
            if (wrapper.currentSubtitle != language || wrapper.currentSubtitleKind != kind) {
                wrapper.currentSubtitle = language ?: ""
                wrapper.currentSubtitleKind = kind
                // Closed captions ask for caption-role tracks, and any other kind clears the role
                // preference. Text tracks are re-enabled each time.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setPreferredTextLanguage(language)
                    .setPreferredTextRoleFlags(if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal) C.ROLE_FLAG_CAPTION else 0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
            }
        } finally {
            semaphore.release()
        }

    }
}
