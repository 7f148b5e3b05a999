/*
 * Turns Cast remote media client status and progress callbacks into media element events sent
 * through the player wrapper. Status updates map the player state to play, pause, buffering start
 * and end, and ended events. The flags kept between calls make buffering start, buffering end and
 * ended fire on transitions, not on every update. For live streams with a known seekable range,
 * each status update also sends a DVR event giving the window length in seconds. Progress updates
 * send time updates, one first-frame event per wrapper flag, and progress or duration events only
 * when the value changes. Both callbacks are skipped while the wrapper reports a media item load
 * in progress.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents

class MediaClientCallback(private val player: JSCCPlayerWrapper) : RemoteMediaClient.Callback(), RemoteMediaClient.ProgressListener {
    /**
     * Playing state seen on the previous status update, so IDLE right after PLAYING is reported as
     * ENDED.
     */
    private var isPlaying = false
    private var isBuffering = false
    /**
     * Starts at -1 so the first real progress and duration count as changes.
     */
    private var lastProgress = -1L
    private var lastDuration = -1L

    override fun onStatusUpdated() {
        if (player.isLoadingMediaItem) {
            Log.i("[CCPlayer]", "skipped playback status update during media load request")
            return
        }

        val mediaStatus = player.mediaClient.mediaStatus
        // A missing status becomes UNKNOWN, which matches no branch but still ends buffering and
        // clears isPlaying.
        val playerState = mediaStatus?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN

        // Checked before the switch so that a move from BUFFERING to PLAYING sends BUFFEREND
        // before PLAY.
        if (playerState != MediaStatus.PLAYER_STATE_BUFFERING && isBuffering) {
            player.dispatch(MediaElementEvents.BUFFEREND)
            isBuffering = false
        }

        when (playerState) {
            MediaStatus.PLAYER_STATE_PLAYING -> {
                player.dispatch(MediaElementEvents.PLAY)
            }
            MediaStatus.PLAYER_STATE_PAUSED -> {
                player.dispatch(MediaElementEvents.PAUSE)
            }
            MediaStatus.PLAYER_STATE_BUFFERING -> {
                if (!isBuffering) {
                    player.dispatch(MediaElementEvents.BUFFERSTART)
                    isBuffering = true
                }
            }
            MediaStatus.PLAYER_STATE_IDLE -> {
                if (isPlaying) {
                    player.dispatch(MediaElementEvents.ENDED)
                }
            }
        }
        // Set only after the IDLE branch, so that branch still sees the state from the previous
        // update.
        isPlaying = playerState == MediaStatus.PLAYER_STATE_PLAYING

        player.emitMediaInfo()
        if(player.mediaClient.isLiveStream)
        {
            val rangeStart: Long = player.mediaClient.approximateLiveSeekableRangeStart
            val rangeEnd: Long = player.mediaClient.approximateLiveSeekableRangeEnd
            if (rangeEnd > 0) {
                // Example: a range of 60000 to 3660000 ms gives rel 3600.0 seconds.
                player.dispatch(CCPlayerEvents.DVR, "{rel: ${(rangeEnd - rangeStart) / 1000.0}, real: ${System.currentTimeMillis()}, at: ${System.currentTimeMillis()}}")
            }
        }
    }

    override fun onMetadataUpdated() {
        player.emitMediaInfo()
    }

    override fun onProgressUpdated(progress: Long, duration: Long) {
        if (player.isLoadingMediaItem) {
            Log.i("[CCPlayer]", "skipped progress update during media load request")
            return
        }
        player.dispatch(MediaElementEvents.TIMEUPDATE)

        if (progress > 0 && !player.firstFrameSent) {
            player.firstFrameSent = true
            player.dispatch(CCPlayerEvents.FIRST_FRAME)
        }

        if (progress != lastProgress) {
            player.dispatch(MediaElementEvents.PROGRESS)
            lastProgress = progress
        }
        if (duration != lastDuration) {
            player.dispatch(MediaElementEvents.DURATIONCHANGE)
            lastDuration = duration
        }
    }

    override fun onMediaError(err: MediaError) {}
}
