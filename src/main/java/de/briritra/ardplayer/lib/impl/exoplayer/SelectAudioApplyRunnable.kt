/*
 * Applies an audio choice on the handler thread. It stores the language and track id in the
 * wrapper and rebuilds the player's track selection parameters only when they differ from the
 * current selection. The permit is released whatever happens.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import de.briritra.ardplayer.lib.Log
import java.util.concurrent.Semaphore

class SelectAudioApplyRunnable(
    private val context: Any,
    private val semaphore: Semaphore,
    private val language: String?,
    private val trackId: String?,
    private val wrapper: JSExoplayerWrapper
) : Runnable {
    override fun run() {

        try {
            val player = context as ExoPlayer
            Log.v("[JSExoWrapper][AUD]", "set audio $language - $trackId")
            val newTrack = TrackSelection(language ?: "", trackId)
            // The comparison uses TrackSelection's equals; a null language has already become an
            // empty string here.
            if (wrapper.currentAudio != newTrack) {
                wrapper.currentAudio = newTrack
                // A null or empty language sets no preferred audio language.
                val builder = player.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage(if (!language.isNullOrEmpty()) language else null)

                if (!trackId.isNullOrBlank()) {
                    // Group ids match trackId with ':' replaced by '_'.
                    val track = player.currentTracks.groups.firstOrNull { group ->
                        group.type == C.TRACK_TYPE_AUDIO && group.isSupported && group.mediaTrackGroup.id.replace(
                            ':',
                            '_'
                        ) == trackId
                    }
                    // A matching supported audio group gets an override on its track at index 0.
                    // With no match, any earlier audio override is cleared, so the language
                    // preference decides.
                    if (track != null) {
                        builder.setOverrideForType(
                            TrackSelectionOverride(track.mediaTrackGroup, 0)
                        )
                    } else {
                        builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    }
                } else {
                    builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                }
                player.trackSelectionParameters = builder.build()
            }
        } finally {
            semaphore.release()
        }
    }
}
