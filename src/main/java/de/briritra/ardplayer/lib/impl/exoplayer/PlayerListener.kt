/*
 * Turns ExoPlayer callbacks into media element events dispatched through the wrapper. Buffering
 * state is kept across callbacks: a seek that lands while buffering sets isBufferingForSeek, and
 * onPlaybackStateChanged sends SEEKED once buffering ends. The wrapper's isStopped flag is set on
 * end and cleared when playback starts, and while it is set, state and discontinuity callbacks are
 * ignored. Track changes forward subtitle, audio and video info, and timeline changes on live
 * streams emit a DVR event.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents

class PlayerListener(private val forPlayer: Player, private val wrapper: JSExoplayerWrapper) :
    ExoListener {

    /**
     * Starts from the player's current state, so a listener attached mid-buffer still sends
     * BUFFEREND.
     */
    override var isBuffering = forPlayer.playbackState == Player.STATE_BUFFERING
    var isBufferingForSeek = false
    /**
     * Reused for every timeline lookup instead of allocating a window per callback.
     */
    private val timelineWindow = Timeline.Window()

    override fun onRenderedFirstFrame() {
        wrapper.dispatch(ExoPlayerEvents.FIRST_FRAME)
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (wrapper.isStopped) {
            return
        }
        // Leaving buffering is handled before the new state, so BUFFEREND and any pending SEEKED
        // come before that state's events.
        if (isBuffering && state != Player.STATE_BUFFERING) {
            isBuffering = false
            wrapper.dispatch(MediaElementEvents.BUFFEREND)

            if (isBufferingForSeek) {
                wrapper.dispatch(MediaElementEvents.SEEKED)
                isBufferingForSeek = false
            }
        }
        when (state) {
            Player.STATE_IDLE -> {
                Log.v("[JSExoWrapper]", "state idle")
            }

            Player.STATE_BUFFERING -> {
                isBuffering = true
                wrapper.dispatch(MediaElementEvents.BUFFERSTART)
            }

            Player.STATE_READY -> {
                wrapper.dispatch(MediaElementEvents.DURATIONCHANGE)
                wrapper.dispatch(MediaElementEvents.CANPLAY)
            }

            Player.STATE_ENDED -> {
                // Marked stopped before dispatch, so later state and discontinuity callbacks are
                // ignored until playback starts again.
                wrapper.isStopped = true
                forPlayer.playWhenReady = false
                wrapper.dispatch(MediaElementEvents.ENDED)
            }
        }
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // LOADEDMETADATA and LOADEDDATA go out once while loadedMetadata is false; later metadata
        // changes send nothing.
        if (!wrapper.loadedMetadata) {
            wrapper.loadedMetadata = true
            wrapper.dispatch(MediaElementEvents.LOADEDMETADATA)
            wrapper.dispatch(MediaElementEvents.LOADEDDATA)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // With no subtitle chosen, the cleared text selection is applied again, so newly listed
        // text tracks stay off.
        if (wrapper.currentSubtitle.isBlank()) {
            wrapper.clearSubtitle()
        }
        Log.d("[JSExoWrapper]", "updated tracklist")
        wrapper.emitSubtitleInfo(tracks)
        wrapper.emitAudioInfo(tracks)
        wrapper.emitVideoLevels(tracks)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        wrapper.playerView?.keepScreenOn = isPlaying
        if (isPlaying) {
            wrapper.isStopped = false
            wrapper.dispatch(MediaElementEvents.PLAY)
        } else {
            // Pauses caused by buffering or by the end of playback send no PAUSE; the third
            // argument flags teardown.
            if (!isBuffering && !wrapper.isStopped) {
                wrapper.dispatch(
                    MediaElementEvents.PAUSE,
                    null,
                    wrapper.destroyed || wrapper.isDestroying
                )
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("[JSExoWrapper]", "playback error", error)

        // Falling behind a live window is recovered by jumping to the default position and
        // preparing again, without reporting an error.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            wrapper.exoPlayer?.seekToDefaultPosition()
            wrapper.exoPlayer?.prepare()
        } else {
            wrapper.dispatch(MediaElementEvents.ERROR)
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        if (wrapper.isStopped) {
            return
        }
        // Only seek discontinuities count; other reasons send nothing.
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
            wrapper.dispatch(MediaElementEvents.SEEKING)
            if (forPlayer.playbackState == Player.STATE_BUFFERING) {
                isBufferingForSeek = true
                // SEEKED is dispatched once buffering ends
            } else {
                isBufferingForSeek = false
                wrapper.dispatch(MediaElementEvents.SEEKED)
            }
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        try {
            val currentIndex = forPlayer.currentMediaItemIndex
            if (currentIndex < 0 || timeline.windowCount <= 0) {
                return
            }
            timeline.getWindow(currentIndex, timelineWindow)
            // Position zero is skipped, and an unknown live offset returns early with no event.
            if (timelineWindow.isLive() && forPlayer.currentPosition != 0L) {
                val liveOffset = forPlayer.currentLiveOffset
                if (liveOffset == C.TIME_UNSET) return

                // Wall-clock time at the playhead is the window's current unix time minus the live
                // offset, e.g. 1000000 - 30000 gives 970000 ms.
                val realTime = timelineWindow.currentUnixTimeMs - liveOffset
                wrapper.dispatch(
                    ExoPlayerEvents.DVR,
                    "{rel: ${wrapper.getCurrentPosition()}, real: $realTime, at: ${System.currentTimeMillis()}}"
                )
            }
        } catch (e: Throwable) {
            // errors while reading the timeline are ignored
        }
    }
}
