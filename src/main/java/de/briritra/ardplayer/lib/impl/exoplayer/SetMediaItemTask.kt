/*
 * Builds a MediaItem on the handler's thread and loads it into the player, after resetting the
 * wrapper's live, metadata and reconfiguring state. The item comes from
 * ExoplayerConfig.mediaItemMapper when that returns one; otherwise it is built from the uri, the
 * mime type and the wrapper's pending subtitles. Either way the title is set. Once the item is
 * loaded, the video and surface sizes are dispatched, the item is stored as currentMedia and the
 * pending subtitles are cleared.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import de.briritra.ardplayer.lib.ExoplayerConfig
import de.briritra.ardplayer.lib.Log
import java.util.concurrent.Semaphore

internal class SetMediaItemTask(private val context: Any, private val semaphore: Semaphore, private val uri: String, private val mimetype: String, private val wrapper: JSExoplayerWrapper, private val startTime: Double, private val isLive: Boolean, private val title: String) : Runnable {
    override fun run() {
        try {
            val player = context as ExoPlayer
            Log.v("[JSExoWrapper][MEDIA]", "impl set media uri $uri - $mimetype (${wrapper.subtitles.size} subtitles, start at $startTime, live: $isLive)")

            wrapper.owner.isLive = isLive
            wrapper.loadedMetadata = false
            wrapper.setReconfiguring(false)

            // HLS is recognised by its mime type or by a .m3u8 suffix, and is then given
            // application/x-mpegURL as its type.
            val isHls = (mimetype == "application/vnd.apple.mpegurl") || uri.endsWith(".m3u8")

            val type = if (isHls) {
                "application/x-mpegURL"
            } else {
                mimetype
            }

            // Uses the first stored image, or null when there is none.
            wrapper.owner.mediaSession.setImage(wrapper.images.values.firstOrNull())

            // a configured mapper may provide the media item, otherwise it is built from the uri
            var mediaItemBuilder: MediaItem.Builder? = null

            val mediaItemMapper = ExoplayerConfig.mediaItemMapper
            if (mediaItemMapper != null) {
                val mediaItem: MediaItem? = mediaItemMapper.invoke(uri)
                if (mediaItem != null) {
                    mediaItemBuilder = mediaItem.buildUpon()
                }
            }

            // Wrapper subtitles are attached only on this path; a mapped item keeps its own
            // configuration.
            if (mediaItemBuilder == null) {
                mediaItemBuilder = MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(type)
                    .setSubtitleConfigurations(wrapper.subtitles)
            }

            val mediaItem = mediaItemBuilder
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(title)
                        .build()
                )
                .build()

            // The start time is in seconds, so 12.5 becomes 12500 ms. A start of zero or below
            // resets the position to the default instead.
            if (startTime > 0) {
                player.setMediaItem(mediaItem, (startTime * 1_000).toLong())
            } else {
                player.setMediaItem(mediaItem, true)
            }

            val videoSize = player.videoSize
            wrapper.dispatch(ExoPlayerEvents.VIDEO_SIZE_CHANGE, "{" + "width: " + videoSize.width + ", " + "height: " + videoSize.height + "}")

            val size = player.surfaceSize
            wrapper.dispatch(ExoPlayerEvents.SURFACE_SIZE_CHANGE, "{" + "width: " + size.width + ", " + "height: " + size.height + "}")

            wrapper.currentMedia = mediaItem

            // Cleared after use, so each pending subtitle list applies to one load only.
            wrapper.subtitles.clear()
        } finally {
            // Released in finally, so the permit returns even when the cast or a player call
            // throws.
            semaphore.release()
        }
    }
}
