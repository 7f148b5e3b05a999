/*
 * Drives playback on a Cast receiver through a RemoteMediaClient while presenting the media
 * element interface that the rest of the player calls, and reports progress back as media element
 * events. Commands are posted to the UI thread with runOnUiThread, and getters read client state
 * through getBlocking with a fallback value. A load is prepared in steps: prepareMetadata,
 * addImage and prepareSubtitle collect metadata, images and text tracks, and setMediaItem consumes
 * them into one load request. MediaClientCallback and CastListener are registered at construction
 * and removed again by destroyImpl unless the wrapper is about to be recreated. Volume and
 * playback speed are kept in local caches so that reads stay stable while the receiver has not yet
 * reported a change.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.annotation.SuppressLint
import android.net.Uri
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.images.WebImage
import de.briritra.ardplayer.lib.ARDPlayerAudioVolumeDelegate
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.model.StreamMedia
import de.briritra.ardplayer.lib.model.SubtitleKind
import de.briritra.ardplayer.lib.model.SubtitleTrack
import de.briritra.ardplayer.lib.model.format
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.serialization.encodeToString

class JSCCPlayerWrapper(
    val owner: AbstractArdPlayer<*>,
    uiThread: Thread,
    dispatchEvent: (String, String?) -> Unit,
    internal val sessionManager: SessionManager,
) : ThreadSafeMediaElementWrapper<CCPlayerMediaElement>(
    uiThread, dispatchEvent
),
    CCPlayerMediaElement, ARDPlayerAudioVolumeDelegate,
    CastMessageChannels.CCEventChannelDelegate {
    /**
     * TAG prefixes every log line; the audio and subtitle reports add "[AUD]" or "[SUB]" to it.
     */
    companion object {
        const val TAG = "[CCPlayer]"
    }

    /**
     * Reset to false at the start of every load, including the skipped-load path.
     */
    internal var firstFrameSent = false
    /**
     * Last playback rate known to be real, kept in the 0.5 to 2.0 range; getPlaybackSpeed returns
     * it while the receiver reports a rate of 0.
     */
    internal var playbackSpeed = 1.0f

    internal val mediaClient: RemoteMediaClient
    internal var mediaMetadata: MediaMetadata? = null
    /**
     * True from the moment a load request is built until its result callback runs, and false once
     * a load is skipped.
     */
    internal var isLoadingMediaItem = true
    internal val mediaClientCallback: MediaClientCallback
    internal val castListener: CastListener

    init {
        Log.v(TAG, "init")

        // Construction fails with an Error when there is no current cast session with a remote
        // media client, so a wrapper always has a client to talk to.
        this.mediaClient = sessionManager.getBlocking(null) {
            it.currentCastSession?.remoteMediaClient
        } ?: throw Error("could not get remote media client to bind to")
        isLoadingMediaItem = true
        // Registration is posted to the UI thread, and the progress listener asks for updates
        // every 500 ms.
        this.mediaClientCallback = MediaClientCallback(this).also { cb ->
            runOnUiThread {
                mediaClient.registerCallback(cb)
                mediaClient.addProgressListener(cb, 500)
            }
        }
        this.castListener = CastListener(this).also { cb ->
            runOnUiThread {
                this.sessionManager.currentCastSession?.addCastListener(cb)
            }
        }
    }

    override fun getControllerName(): String {
        return "CCPlayer"
    }

    override fun dispose() {
        // The volume delegate is detached before teardown, and destroy(false) marks the wrapper as
        // not recreated, so destroyImpl also unregisters every listener.
        owner.removeVolumeDelegate(this)
        this.destroy(false)
    }

    override fun destroyImpl(willRecreate: Boolean) {
        // When the wrapper will be recreated, the callbacks stay registered on the client and the
        // session.
        if (!willRecreate) {
            runOnUiThread {
                mediaClient.unregisterCallback(mediaClientCallback)
                mediaClient.removeProgressListener(mediaClientCallback)
                this.sessionManager.currentCastSession?.removeCastListener(castListener)
            }
        }
    }

    override fun onCCError(error: CastMessageChannels.CCEventChannelMessage) {
        dispatch(MediaElementEvents.ERROR)
    }

    /**
     * The metadata type and keys depend on owner.isAudio: an audio item stores the subtitle as
     * album title and the publisher as album artist, and a video stores them as subtitle and
     * studio. Blank or null values are left out.
     */
    override fun prepareMetadata(title: String?, subtitle: String?, publisher: String?, pubDate: String?) {
        val meta = MediaMetadata(if (owner.isAudio) {
            MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
        } else {
            MediaMetadata.MEDIA_TYPE_MOVIE
        })
        if (title?.isNotBlank() == true) {
            meta.putString(MediaMetadata.KEY_TITLE, title)
        }
        if (subtitle?.isNotBlank() == true) {
            if (owner.isAudio) {
                meta.putString(MediaMetadata.KEY_ALBUM_TITLE, subtitle)
            } else {
                meta.putString(MediaMetadata.KEY_SUBTITLE, subtitle)
            }
        }

        if (publisher?.isNotBlank() == true) {
            meta.putString(if (owner.isAudio) {
                MediaMetadata.KEY_ALBUM_ARTIST
            } else {
                MediaMetadata.KEY_STUDIO
            }, publisher)
        }

        // The date is parsed in the default time zone with no zone field in the pattern; a parse
        // failure only logs, and the rest of the metadata is kept.
        if (pubDate?.isNotBlank() == true) {
            try {
                @SuppressLint("SimpleDateFormat") val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                val date = fmt.parse(pubDate)
                if (date != null) {
                    val cal = Calendar.getInstance()
                    cal.time = date
                    meta.putDate(MediaMetadata.KEY_RELEASE_DATE, cal)
                }
            } catch (exc: Exception) {
                Log.e(TAG, "could not set metadata publish date $pubDate", exc)
            }
        }
        // The metadata is kept for the next setMediaItem, and the media session gets the title and
        // subtitle with null mapped to an empty string.
        this.mediaMetadata = meta
        this.owner.mediaSession.setMetadata(title ?: "", subtitle ?: "")
    }

    /**
     * Both lists gather entries between loads: addImage and prepareSubtitle append, and
     * setMediaItem hands them to the next request and then empties them.
     */
    internal val images: MutableList<WebImage> = mutableListOf();
    internal var subtitles: MutableList<MediaTrack> = mutableListOf();

    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean, mediaStream: StreamMedia?) {
        // While skipNextLoad is set, no request reaches the receiver; the usual load events are
        // dispatched for the media already playing, and skipLoadSeek is set so the seek that
        // follows a load is swallowed once.
        if (this.skipNextLoad) {
            Log.v(TAG, "skipping load, emitting events as though we succeeded")
            runOnUiThread {
                this.firstFrameSent = false
                dispatch(
                        MediaElementEvents.LOADEDMETADATA)
                dispatch(
                        MediaElementEvents.CANPLAY)
                this.isLoadingMediaItem = false
                this.mediaClientCallback.onStatusUpdated()
                this.mediaClientCallback.onProgressUpdated(
                        this.mediaClient.approximateStreamPosition,
                        this.mediaClient.streamDuration
                )
                this.skipLoadSeek = true
                this.skipNextLoad = false
            }

        } else {
            Log.v(TAG,
                    "setMediaItem $uri, $mimetype, \"$title\", $startTime, $isLive, $mediaStream")
            // The prefix check accepts both http and https. Any other scheme only dispatches
            // ERROR, and isLoadingMediaItem and the collected images and subtitles stay as they
            // are.
            if (!uri.startsWith("http")) {
                Log.e(TAG, "tried to cast non-http uri $uri")
                dispatch(MediaElementEvents.ERROR)
            } else {
                runOnUiThread {
                    this.isLoadingMediaItem = true
                    this.firstFrameSent = false
                    val mediaInfo = MediaInfo.Builder()
                            .setContentType(mimetype)
                            .setContentUrl(uri)
                            .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
                    // Metadata from prepareMetadata is reused when present, but its title is
                    // overwritten with the title passed here.
                    val metadata = this.mediaMetadata ?: MediaMetadata(if (owner.isAudio) {
                        MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                    } else {
                        MediaMetadata.MEDIA_TYPE_MOVIE
                    })
                    metadata.putString(MediaMetadata.KEY_TITLE, title)
                    // The media session image is taken before the list is cleared; with no image
                    // collected it receives null.
                    owner.mediaSession.setImage(images.firstOrNull()?.url?.toString())
                    // Images of an earlier item on the kept metadata are replaced, not added to.
                    metadata.clearImages()
                    images.forEach {
                        metadata.addImage(it)
                    }
                    this.images.clear()
                    mediaInfo.setMetadata(metadata)
                    mediaInfo.setMediaTracks(this.subtitles)
                    // A fresh list is assigned rather than clearing the old one, so the list
                    // passed to setMediaTracks is not changed here, and track ids from
                    // prepareSubtitle start again at 100.
                    this.subtitles = mutableListOf()
                    // The start time goes in twice: in seconds on the queue item and in
                    // milliseconds on the queue data, so a startTime of 12.5 gives 12500 ms.
                    val queueItem = MediaQueueItem.Builder(mediaInfo.build())
                            .setAutoplay(true)
                            .setStartTime(startTime)
                    val loadRequest = MediaLoadRequestData.Builder()
                            .setQueueData(MediaQueueData.Builder().setItems(mutableListOf(queueItem.build())).setQueueType(MediaQueueData.MEDIA_QUEUE_TYPE_GENERIC).setRepeatMode(MediaStatus
                            .REPEAT_MODE_REPEAT_OFF)
                        .setStartTime((1000 * startTime).toLong())
                        .build()).build()
                    Log.v(TAG, "setMediaItem $loadRequest")
                    // Once the load completes, the result callback dispatches the load events on
                    // the UI thread, clears isLoadingMediaItem and pushes a status and progress
                    // update through the registered callback.
                    mediaClient.load(loadRequest).setResultCallback(
                            object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
                                override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                                    runOnUiThread {
                                        dispatch(MediaElementEvents.LOADEDMETADATA)
                                        dispatch(MediaElementEvents.CANPLAY)
                                        isLoadingMediaItem = false
                                        mediaClientCallback.onStatusUpdated()
                                        mediaClientCallback.onProgressUpdated(
                                                mediaClient.approximateStreamPosition,
                                                mediaClient.streamDuration
                                        )
                                    }
                                }
                            })
                }
            }
        }
    }

    override fun addImage(minWidth: Int, url: String) {
        this.images.add(WebImage(Uri.parse(url), minWidth, minWidth))
    }

    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) {
        // Text track ids are 100 plus the number already prepared for this load, so the first is
        // 100 and the second 101.
        val track = MediaTrack.Builder((100 + this.subtitles.size).toLong(), MediaTrack.TYPE_TEXT)
            .setContentId(url)
            .setContentType(mime)
            .setName(label)
           .setSubtype(if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal) {
                MediaTrack.SUBTYPE_CAPTIONS
           } else {
               MediaTrack.SUBTYPE_SUBTITLES
                })
            .setLanguage(lang)
            .build()
        this.subtitles.add(track)
    }

    /**
     * Matching is done on the receiver's reported tracks, not on the prepared list, so this only
     * takes effect once a load has produced a media status.
     */
    override fun selectSubtitle(language: String, kind: String) {
        Log.v(TAG, "select subtitle $language $kind")
        runOnUiThread {
            val subtype = if (kind == SubtitleKind.CLOSED_CAPTIONS.stringVal) {
                MediaTrack.SUBTYPE_CAPTIONS
            } else {
                MediaTrack.SUBTYPE_SUBTITLES
            }
            val activeTrack = this.mediaClient.mediaStatus?.mediaInfo?.mediaTracks
                    ?.find {
                        it.type == MediaTrack.TYPE_TEXT
                               && it.language == language
                                && it.subtype == subtype
                    } ?: if (subtype == MediaTrack.SUBTYPE_SUBTITLES) {
                this.mediaClient.mediaStatus?.mediaInfo?.mediaTracks?.find { track ->
                    track.type == MediaTrack.TYPE_TEXT
                        && track.language == language
                        && (track.subtype == MediaTrack.SUBTYPE_NONE
                        || track.subtype == MediaTrack.SUBTYPE_UNKNOWN)
                }
            } else {
                null
            }
            if (activeTrack != null) {
                this.replaceActiveMediaTrack(MediaTrack.TYPE_TEXT, activeTrack.id)
            }
        }
    }

    /**
     * Swaps the active track of one type and keeps the active tracks of every other type. Example:
     * active ids [1, 100] with text tracks 100 and 101; replacing TEXT with 101 gives [1, 101],
     * and replacing it with null gives [1].
     */
    internal fun replaceActiveMediaTrack(trackType: Int, trackId: Long?) {
        Log.v(TAG, "replace active track - type: $trackType, id: $trackId")
        val oldActiveTrackList = mediaClient.mediaStatus?.activeTrackIds ?: longArrayOf()
        val allTracks = mediaClient.mediaStatus?.mediaInfo?.mediaTracks ?: listOf()
        val targetTrackIdList = allTracks
            .filter { it.type == trackType }
            .map { it.id }
        val newActiveTrackIds = oldActiveTrackList
            .filter { !targetTrackIdList.contains(it) }
        if (trackId != null) {
            val newTrackSelection = (newActiveTrackIds + trackId).toLongArray()
            this.mediaClient.setActiveMediaTracks(newTrackSelection)
        } else {
            val newTrackSelection = newActiveTrackIds.toLongArray()
            this.mediaClient.setActiveMediaTracks(newTrackSelection)
        }
    }

    override fun clearSubtitle() {
        runOnUiThread {
            this.replaceActiveMediaTrack(MediaTrack.TYPE_TEXT, null)
        }
    }

    /**
     * Reports the receiver's audio and text tracks as events, and does nothing while there is no
     * media status with tracks.
     */
    fun emitMediaInfo() {
        val tracks = this.mediaClient.mediaStatus?.mediaInfo?.mediaTracks
                ?: return
        val oldTrackList = mediaClient.mediaStatus?.activeTrackIds ?: longArrayOf()

        // audio tracks are encoded as "id:language:name:active:main:description:0"
        tracks.filter { track -> track.type == MediaTrack.TYPE_AUDIO }
                .map { audioTrack ->
                    "${audioTrack.id}:"
                            .plus("${audioTrack.language ?: "und"}:")
                            .plus("${audioTrack.name?.replace(':', '_') ?: ""}:")
                            .plus("${oldTrackList.contains(audioTrack.id)}:")
                            .plus("${audioTrack.roles?.contains(
                                    "main") ?: false}:")
                            .plus("${audioTrack.roles?.contains("description") == true
                                    || Regex("audio\\s*des[ck]ription",
                                                    RegexOption.IGNORE_CASE)
                                            .containsMatchIn(audioTrack.name ?: "")}:")
                            .plus("0")
                }
                .toSet()
                .apply {
                    if (this.isEmpty()) {
                        Log.d("$TAG[AUD]", "none found")
                    } else {
                        "{tracks: ${this.joinToString("', '", "['", "']")}}".apply {
                            Log.v("$TAG[AUD]", this)
                            dispatch(CCPlayerEvents.AUDIO, this)
                        }
                    }
                }

        // Text tracks become SubtitleTrack values; any subtype other than CAPTIONS is reported as
        // NORMAL, and the set is serialized with format.
        tracks
                .filter { track -> track.type == MediaTrack.TYPE_TEXT }
                .map { track ->
                    SubtitleTrack(
                            track.language ?: "und",
                            if (track.subtype == MediaTrack.SUBTYPE_CAPTIONS) {
                                SubtitleKind.CLOSED_CAPTIONS
                            } else {
                                SubtitleKind.NORMAL
                            },
                            oldTrackList.contains(track.id),
                            track.name ?: ""
                    )
                }
                .toSet()
                .apply {
                    if (this.isEmpty()) {
                        Log.d("$TAG[SUB]", "none found")
                    } else {
                        "{subtitles: ${format.encodeToString(this)}}".apply {
                            Log.v("$TAG[SUB]", this)
                            dispatch(CCPlayerEvents.SUBTITLES, this)
                        }
                    }
                }
    }

    override fun selectAudio(language: String, id: String) {
        // The id must be numeric: toLong throws here on the caller's thread before anything is
        // posted to the UI thread.
        val audioTrackId = id.toLong()
        Log.v(TAG, "select audio $language $id")
        runOnUiThread {
            // Matching falls back in three steps: id and language, then id alone, then the first
            // audio track in the language; with no match the selection stays unchanged.
            val activeTrack = this.mediaClient.mediaStatus?.mediaInfo?.mediaTracks
                    ?.find {
                        it.type == MediaTrack.TYPE_AUDIO
                                && it.language == language
                                && it.id == audioTrackId
                    } ?:this.mediaClient.mediaStatus?.mediaInfo?.mediaTracks
                    ?.find {
                        it.type == MediaTrack.TYPE_AUDIO
                                && it.id == audioTrackId
                    } ?: this.mediaClient.mediaStatus?.mediaInfo?.mediaTracks
                    ?.find {
                        it.type == MediaTrack.TYPE_AUDIO
                                && it.language == language
                    } ?: return@runOnUiThread
            this.replaceActiveMediaTrack(MediaTrack.TYPE_AUDIO, activeTrack.id)
        }
    }

    /**
     * Set from outside to take over media already playing on the receiver; setMediaItem clears it
     * again after use.
     */
    var skipNextLoad = false
    internal var skipLoadSeek = false
    /**
     * Last non-zero live window length in ms, reported by getDuration while the receiver gives a
     * window of 0.
     */
    internal var liveDurationCache = 0L;

    /**
     * Loading is started by setMediaItem, so this only logs.
     */
    override fun load() {
        Log.v(TAG, "load")
    }

    override fun pause() {
        Log.v(TAG, "pause")
        runOnUiThread { this.mediaClient.pause() }
    }

    override fun stop() {
        Log.v(TAG, "stop")
        runOnUiThread { this.mediaClient.stop() }
    }

    override fun play() {
        Log.v(TAG, "play")
        runOnUiThread { this.mediaClient.play() }
    }

    override fun isPlaying(): Boolean {
        return mediaClient.getBlocking(false) { it.isPlaying }
    }

    /**
     * Positions are in seconds from the caller and in ms for the receiver. For live streams they
     * count from the start of the seekable range: with the range starting at 60000 ms,
     * seekTo(30.0) seeks to 90000.
     */
    override fun seekTo(secs: Double) {
        if (skipLoadSeek) {
            Log.v(TAG, "skipped seekTo $secs")
            this.skipLoadSeek = false
            return
        }
        Log.v(TAG, "seekTo $secs")
        runOnUiThread {
            val newPos: Long = if (mediaClient.isLiveStream) {
                mediaClient.approximateLiveSeekableRangeStart +
                        (secs * 1000).toLong()
            } else {
                (secs * 1000).toLong()
            }
            this.mediaClient.seek(MediaSeekOptions.Builder()
                    .setPosition(newPos)
                    .build())
        }
    }

    /**
     * A live stream's duration is the seekable window length: a range from 0 to 3600000 ms gives
     * 3600.0. Without a media session the result is -1.0.
     */
    override fun getDuration(): Double {
        return mediaClient.getBlocking(-1.0) {
            if (this.mediaClient.hasMediaSession()) {
                var msecs: Long
                if (this.mediaClient.isLiveStream) {
                    msecs =
                        this.mediaClient.approximateLiveSeekableRangeEnd - this.mediaClient.approximateLiveSeekableRangeStart
                    if (msecs == 0L && this.liveDurationCache != 0L) {
                        msecs = this.liveDurationCache
                    } else if (msecs != 0L) {
                        this.liveDurationCache = msecs
                    }
                } else {
                    msecs = it.streamDuration
                }
                msecs / 1000.0
            } else {
                -1.0
            }
        }
    }

    override fun getCurrentPosition(): Double {
        // For live streams the position counts from the seekable range start, the same origin that
        // seekTo uses, so a value read here can be passed back to seekTo.
        return mediaClient.getBlocking(-1.0) {
            if (this.mediaClient.hasMediaSession()) {
                return@getBlocking if (this.mediaClient.isLiveStream) {
                    (it.approximateStreamPosition -
                            this.mediaClient.approximateLiveSeekableRangeStart) / 1000.0
                } else {
                    it.approximateStreamPosition / 1000.0
                }
            }
            return@getBlocking -1.0
        }
    }

    /**
     * The player volume is a percentage and the Cast volume a fraction, so 50 becomes 0.5. The
     * write is skipped when the value equals the reported volume or a pending cached write, and
     * otherwise it is cached before being sent.
     */
    override fun setMediaVolume(vol: Float) {
        run(sessionManager) {
            Log.v(TAG, "set cast volume $vol")
            val volume = vol / 100.0
            if (this.castListener.currentVolume != volume
                    && this.castListener.volumeSetterCache != volume) {
                this.castListener.volumeSetterCache = volume
                it.currentCastSession?.volume = volume
            } else {
                Log.v(TAG, "volume already matches, bail")
            }
        }
    }

    /**
     * Speeds are clamped to 0.5 to 2.0 both locally and on the receiver, so 3.0 is stored and sent
     * as 2.0.
     */
    override fun setPlaybackSpeed(speed: Float) {
        runOnUiThread {
            playbackSpeed = speed.coerceIn(0.5f, 2.0f)
            mediaClient.setPlaybackRate(speed.toDouble().coerceIn(0.5, 2.0))
        }
    }

    override fun getPlaybackSpeed(): Float {
        var speed = mediaClient.getBlocking(-1.0f) {
            it.mediaStatus?.playbackRate?.toFloat() ?: -1.0f
        }
        // a rate of 0 is reported while paused, fall back to the last known speed; the -1 of a
        // missing status is not kept as one
        if (speed == 0.0f) {
            speed = playbackSpeed
        } else if (speed != -1.0f) {
            playbackSpeed = speed
        }
        return speed
    }

    /**
     * A cached volume write wins over the session's reported volume, and the fraction is scaled
     * back to a percentage, so 0.5 reads as 50.0. With no session the fallback is 0.
     */
    override val currentMediaVolume: Float get() {
        return (sessionManager.getBlocking(0.0) {
            val cachedVolume = this.castListener.volumeSetterCache
            if (cachedVolume != null) {
                Log.v(TAG, "get (cached) cast volume $cachedVolume")
                cachedVolume
            } else {
                val volume = it.currentCastSession?.volume ?: 0.0
                Log.v(TAG, "get cast volume $volume")
                volume
            }
        } * 100.0).toFloat()
    }
}
