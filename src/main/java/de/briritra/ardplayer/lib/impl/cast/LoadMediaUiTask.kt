/*
 * Builds a Cast load request for one stream from the wrapper's pending metadata, images and
 * subtitle tracks, and sends it through the wrapper's media client. The pending images and
 * subtitles are consumed, so each load carries only what was queued since the previous one. It
 * runs after a poster has taken a semaphore permit. In finally it returns that permit and releases
 * the optional blocker, without waiting for the load result.
 */
package de.briritra.ardplayer.lib.impl.cast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import de.briritra.ardplayer.lib.Log
import java.util.concurrent.Semaphore

class LoadMediaUiTask(
    private val semaphore: Semaphore, private val sourceThreadBlocker: Semaphore?,
    private val wrapper: JSCCPlayerWrapper,
    private val mimetype: String,
    private val uri: String,
    private val isLive: Boolean,
    private val title: String,
    private val startTime: Double
) : Runnable {

    override fun run() {
        try {
            // Marks the wrapper as mid-load until the result path clears the flag, and resets
            // firstFrameSent for the new item.
            wrapper.isLoadingMediaItem = true
            wrapper.firstFrameSent = false
            val mediaInfoBuilder = MediaInfo.Builder()
                .setContentType(mimetype)
                .setContentUrl(uri)
                .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            // Metadata already queued on the wrapper is reused; otherwise a fresh one is typed as
            // a music track for audio owners and as a movie for everything else.
            val mediaMetadata = wrapper.mediaMetadata
                ?: MediaMetadata(if (wrapper.owner.isAudio) MediaMetadata.MEDIA_TYPE_MUSIC_TRACK else MediaMetadata.MEDIA_TYPE_MOVIE)
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title)
            wrapper.owner.mediaSession.setImage(wrapper.images.firstOrNull()?.url?.toString()) // set first image to media session
            wrapper.images.forEach { // set all images to cast device
                mediaMetadata.addImage(it)
            }
            wrapper.images.clear()
            mediaInfoBuilder.setMetadata(mediaMetadata)
            mediaInfoBuilder.setMediaTracks(wrapper.subtitles)
            wrapper.subtitles = mutableListOf()
            val mediaQueueItemBuilder = MediaQueueItem.Builder(mediaInfoBuilder.build())
                .setAutoplay(true)
                .setStartTime(startTime)
            val client = wrapper.mediaClient
            val loadRequest = MediaLoadRequestData.Builder()
                .setQueueData(
                    MediaQueueData.Builder()
                        .setItems(mutableListOf(mediaQueueItemBuilder.build()))
                        .setQueueType(MediaQueueData.MEDIA_QUEUE_TYPE_GENERIC)
                        .setRepeatMode(MediaStatus.REPEAT_MODE_REPEAT_OFF)
                        .setStartTime((startTime * 1000).toLong())
                        .build()
                )
                .build()
            Log.v("[CCPlayer]", "setMediaItem $loadRequest")
            client.load(loadRequest).setResultCallback(MediaItemResultCallback(wrapper))
        } finally {
            // Released once load() has been called; the result arrives later through
            // MediaItemResultCallback.
            semaphore.release()
            sourceThreadBlocker?.release()
        }
    }

}
