/*
 * Owns the ExoPlayer that the web page drives and routes each page call to the UI thread. Player
 * commands go through handOver, getters through readBlocking (which fills a Ref and waits for the
 * UI thread), and image and subtitle setup through onCallingThread. Each runnable gets this
 * wrapper, so it can read and write fields such as currentMedia, subtitles, images and the
 * selections. createExoInstance must run before most commands take effect, because handOver drops
 * calls while exoPlayer is null. onStop and releaseExoPlayerResources tear the player down, and
 * the emit methods turn the player's Tracks into event payloads for the page.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import de.briritra.ardplayer.lib.ExoplayerConfig
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.jsinterface.MediaElementEvents
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.model.SubtitleKind
import de.briritra.ardplayer.lib.model.SubtitleTrack
import de.briritra.ardplayer.lib.model.format

import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The ExoPlayer media element the page drives. Every player call is one of the runnables of this
 * folder: off the UI thread the acquire step is handed to the pool, takes a run ticket and posts
 * the apply step, which returns the ticket; on the UI thread the apply step runs right away.
 */
class JSExoplayerWrapper(
    contextProvider: ExoArdPlayer,
    playbackView: PlayerView,
    uiThread: Thread,
    videoEventDispatcher: (String, String?) -> Unit
) : ThreadSafeMediaElementWrapper<ExoplayerMediaElement>(uiThread, videoEventDispatcher),
    ExoplayerMediaElement {

    companion object {
        private const val TAG = "[JSExoWrapper]"
        /**
         * 250 ms between TIMEUPDATE events while playing, which gives four events per second of
         * playback.
         */
        private const val TIME_UPDATE_INTERVAL_MS = 250L
    }

    /**
     * Supplies the context, the current video surface and the media session that this wrapper
     * uses.
     */
    val owner: ExoArdPlayer = contextProvider

    /**
     * Nulled by destroyImpl; setFillMode uses it as its handOver context, so fill mode changes are
     * dropped once it is null.
     */
    var playerView: PlayerView? = playbackView

    /**
     * Volatile because handOver and readBlocking read it on the calling thread, while creation and
     * release write it on other threads.
     */
    @Volatile
    var exoPlayer: ExoPlayer? = null

    /**
     * Kept so releaseExoPlayerResources can remove exactly this listener from the player.
     */
    internal var inlineListener: ExoListener? = null

    /**
     * Run once with the new player after the next start, then cleared.
     */
    var reInitInlineOnStart: ((ExoPlayer?) -> Unit)? = null

    var currentMedia: MediaItem? = null
    val subtitles: MutableList<MediaItem.SubtitleConfiguration> = mutableListOf()

    /**
     * Image urls by minimal width, in the order they were added.
     */
    val images: MutableMap<Int, String> = linkedMapOf()

    var currentSubtitle: String = ""
    var currentSubtitleKind: String? = null
    var currentAudio = TrackSelection()

    /**
     * The reInitInlineOnStart lambda checks this flag, so a player stopped by the page is not
     * reloaded on the next start.
     */
    var isStopped = false
    var stoppedAt = 0L
    var loadedMetadata = false

    val liveTargetOffsetTimelineWindow = Timeline.Window()

    /**
     * The live target offset in ms: the media item's own, else the current timeline window's; 0
     * when not live or unknown.
     */
    val liveTargetWindowOffset: Long
        get() {
            // Preset to 0 so that the getter returns 0 when there is no player or the wrapper is
            // destroyed, because readBlocking then hands back the element untouched.
            val returnVal = Ref.ObjectRef<Long>().apply { element = 0L }
            return readBlocking(exoPlayer, returnVal,
                { player, sts -> LiveOffsetPoster(runSemaphore, handler, returnVal, player, sts, this) },
                { player, sts, ticket -> LiveOffsetTask(returnVal, player, sts, ticket, this) })
        }

    private val timeUpdateTicker = object : Runnable {
        override fun run() {
            // Reposts itself only while playing, so the first run after playback stops ends the
            // chain without posting again.
            if (exoPlayer?.isPlaying == true) {
                dispatch(MediaElementEvents.TIMEUPDATE)
                handler.postDelayed(this, TIME_UPDATE_INTERVAL_MS)
            }
        }
    }

    /**
     * Off the UI thread the acquire step goes to the pool; on the UI thread the apply step runs
     * right away and takes no run ticket (a throwaway semaphore takes its release).
     */
    private fun <C : Any> handOver(context: C?, acquire: (C) -> Runnable, apply: (C, Semaphore) -> Runnable) {
        // After destruction, calls are logged and dropped.
        if (destroyed) {
            Log.v(TAG, "handOver: destroyed")
            return
        }
        // With no context the call is lost rather than queued; for example, a play() before
        // createExoInstance does nothing.
        if (context == null) {
            Log.v(TAG, "handOver: no player")
            return
        }
        if (Thread.currentThread() == uiThread) {
            // On the UI thread the apply step runs inline, and its ticket release goes to this
            // throwaway semaphore instead of runSemaphore.
            apply(context, Semaphore(0)).run()
        } else {
            pool.execute(acquire(context))
        }
    }

    /**
     * Like [handOver], but the calling thread waits until the UI thread has written returnVal.
     */
    private fun <R> readBlocking(
        player: ExoPlayer?,
        returnVal: Ref.ObjectRef<R>,
        acquire: (ExoPlayer, Semaphore) -> Runnable,
        apply: (ExoPlayer, Semaphore, Semaphore) -> Runnable
    ): R {
        // With no player or after destruction, nothing runs and the preset default in returnVal is
        // returned.
        if (player != null && !destroyed) {
            // Starts with zero permits, so acquire blocks until the apply step releases it once
            // after writing returnVal.
            val sourceThreadSemaphore = Semaphore(0)
            if (Thread.currentThread() == uiThread) {
                // Runs inline on the UI thread, because waiting there for a step posted to that
                // same thread would never return.
                apply(player, sourceThreadSemaphore, Semaphore(0)).run()
            } else {
                pool.execute(acquire(player, sourceThreadSemaphore))
                // Blocks the caller and may throw InterruptedException, which is why the getters
                // declare it.
                sourceThreadSemaphore.acquire()
            }
        }
        return returnVal.element
    }

    /**
     * Steps that run on the calling thread; off the UI thread they hold a run ticket meanwhile.
     */
    private fun onCallingThread(step: (Semaphore) -> Runnable) {
        // On the UI thread a fresh semaphore holding one permit lets the step take and return its
        // ticket without touching runSemaphore.
        step(if (Thread.currentThread() == uiThread) Semaphore(1) else runSemaphore).run()
    }

    fun createExoInstance() {
        // A second call keeps the existing player and its listeners.
        if (exoPlayer != null) {
            return
        }
        val ctx = owner.context
        val trackSelector = DefaultTrackSelector(ctx).apply {
            setParameters(buildUponParameters().setTunnelingEnabled(ExoplayerConfig.tunnelingEnabled).build())
        }
        // Factories from ExoplayerConfig replace the library's default renderer and media source
        // factories when they are set.
        val builder = ExoPlayer.Builder(
            ctx,
            ExoplayerConfig.renderersFactory?.provideFactory() ?: ArdPlayerDefaultRendererFactory(ctx),
            ExoplayerConfig.mediaSourceFactory?.provideFactory() ?: createArdPlayerDefaultMediaSourceFactory(ctx)
        )
            .setTrackSelector(trackSelector)
            .setAudioAttributes(ExoplayerConfig.audioAttributes ?: AudioAttributes.DEFAULT, ExoplayerConfig.handleAudioFocus)
        // Without a configured load control, the builder keeps its own default.
        ExoplayerConfig.loadControl?.let { builder.setLoadControl(it) }
        val player = builder.build()
        Log.v(TAG, "created player $player")
        exoPlayer = player
        // Attaches the view and any existing surface so the new player renders where the old one
        // did.
        playerView?.player = player
        owner.currentVideoSurface?.let { player.setVideoSurface(it) }
        inlineListener = createListener(player).also { player.addListener(it) }
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Removing the ticker first keeps at most one ticker chain; posting starts it at
                // once, before the first 250 ms delay.
                handler.removeCallbacks(timeUpdateTicker)
                if (isPlaying) {
                    handler.post(timeUpdateTicker)
                }
            }
        })
    }

    internal fun createListener(player: ExoPlayer): ExoListener = PlayerListener(player, this)

    fun releaseExoPlayerResources() {
        // The ticker is stopped first so it cannot run against a released player.
        handler.removeCallbacks(timeUpdateTicker)
        exoPlayer?.let { player ->
            inlineListener?.let { player.removeListener(it) }
            // The view is only cleared if it still shows this player, so a view already bound to
            // another player keeps it.
            if (playerView?.player == player) {
                playerView?.player = null
            }
            player.release()
        }
        // Cleared even without a player, so the next createExoInstance builds a fresh one.
        inlineListener = null
        exoPlayer = null
    }

    fun onStart() {
        if (destroyed) {
            return
        }
        if (Thread.currentThread() == uiThread) {
            // On the UI thread no pool step is needed and there is no caller to unblock, hence the
            // throwaway semaphore and the null blocker.
            OnStartPostRunnable(Semaphore(0), null, this).run()
        } else {
            // the page may only go on once the player exists
            val sourceThreadBlocker = Semaphore(0)
            // The pool step takes a run ticket, and the calling thread waits on
            // sourceThreadBlocker until that step releases it.
            pool.execute(OnStartRunnable(runSemaphore, handler, sourceThreadBlocker, this))
            sourceThreadBlocker.acquire()
        }
    }

    /**
     * Releases the player; the next start rebuilds it and loads the media where it stood, paused.
     */
    fun onStop() {
        runOnUiThread {
            val player = exoPlayer ?: return@runOnUiThread
            // The item, the position and the live flag are captured before release, because the
            // player is gone afterwards.
            val media = currentMedia
            val position = player.currentPosition
            val live = player.isCurrentMediaItemLive
            if (player.isPlaying) {
                // The page is told of the pause, because releasing ends playback.
                dispatch(MediaElementEvents.PAUSE)
            }
            releaseExoPlayerResources()
            reInitInlineOnStart = { newPlayer ->
                if (media != null && newPlayer != null && !isStopped) {
                    // Live items reload at the default position and others at the saved one; for
                    // example, an on-demand item stopped at 42000 ms resumes at 42000 ms.
                    if (live) newPlayer.setMediaItem(media) else newPlayer.setMediaItem(media, position)
                    // Prepares without calling play.
                    newPlayer.prepare()
                }
            }
        }
    }

    fun updateSurfaceView() {
        handOver(exoPlayer, { UpdateSurfaceViewPoster(runSemaphore, handler, it, this) },
            { player, ticket -> UpdateSurfaceViewTask(player, ticket, this) })
    }

    override fun destroyImpl(willRecreate: Boolean) {
        releaseExoPlayerResources()
        playerView = null
    }

    override fun getControllerName(): String = "ExoPlayer"

    override fun dispose() {
        // The wrapper itself is the context here, so dispose is handed over even when there is no
        // player.
        handOver(this, { DisposeAcquireRunnable(runSemaphore, handler, null, it) },
            { wrapper, ticket -> DisposePostedRunnable(ticket, null, wrapper) })
    }

    override fun load() {
        handOver(exoPlayer, { LoadRunnable(runSemaphore, handler, it) },
            { player, ticket -> LoadPostRunnable(player, ticket) })
    }

    override fun pause() {
        handOver(exoPlayer, { PauseRunnable(runSemaphore, handler, it, this) },
            { player, ticket -> PausePostRunnable(player, ticket, this) })
    }

    override fun play() {
        handOver(exoPlayer, { PlayRunnable(runSemaphore, handler, it, this) },
            { player, ticket -> PlayPostRunnable(player, ticket, this) })
    }

    override fun stop() {
        handOver(exoPlayer, { StopPoster(runSemaphore, handler, it, this) },
            { player, ticket -> StopTask(player, ticket, this) })
    }

    override fun seekTo(secs: Double) {
        // Seconds are passed on as they come; the runnables receive the raw value.
        handOver(exoPlayer, { SeekToAcquireRunnable(runSemaphore, handler, it, this, secs) },
            { player, ticket -> SeekToApplyRunnable(player, ticket, this, secs) })
    }

    override fun setPlaybackSpeed(speed: Float) {
        handOver(exoPlayer, { SetPlaybackSpeedPoster(runSemaphore, handler, it, speed) },
            { player, ticket -> SetPlaybackSpeedTask(player, ticket, speed) })
    }

    override fun setMediaItem(uri: String, mimetype: String, title: String, startTime: Double, isLive: Boolean) {
        handOver(exoPlayer,
            { SetMediaItemPoster(runSemaphore, handler, it, uri, mimetype, this, startTime, isLive, title) },
            { player, ticket -> SetMediaItemTask(player, ticket, uri, mimetype, this, startTime, isLive, title) })
    }

    override fun setFillMode(cover: Boolean) {
        // Only a missing view stops this call; the runnables get null and use the wrapper itself.
        handOver(playerView, { SetFillModeAcquireRunnable(runSemaphore, handler, null, this, cover) },
            { _, ticket -> SetFillModeApplyRunnable(ticket, null, this, cover) })
    }

    override fun selectVideoTrack(id: String, label: String, width: Int, height: Int) {
        // Only width and height reach the runnables, and they must match a level's values from
        // emitVideoLevels.
        handOver(exoPlayer, { SelectVideoTrackAcquireRunnable(runSemaphore, handler, it, width, height) },
            { player, ticket -> SelectVideoTrackApplyRunnable(player, ticket, width, height) })
    }

    override fun clearVideoTrackSelection() {
        handOver(exoPlayer, { ClearVideoTrackSelectionAcquireRunnable(runSemaphore, handler, it) },
            { player, ticket -> ClearVideoTrackSelectionPostedRunnable(player, ticket) })
    }

    override fun selectAudio(language: String, trackId: String?) {
        handOver(exoPlayer, { SelectAudioAcquireRunnable(runSemaphore, handler, it, language, trackId, this) },
            { player, ticket -> SelectAudioApplyRunnable(player, ticket, language, trackId, this) })
    }

    override fun selectSubtitle(language: String, kind: String) {
        handOver(exoPlayer, { SelectSubtitleAcquireRunnable(runSemaphore, handler, it, language, kind, this) },
            { player, ticket -> SelectSubtitleApplyRunnable(player, ticket, language, kind, this) })
    }

    override fun clearSubtitle() {
        handOver(exoPlayer, { ClearSubtitleAcquireRunnable(runSemaphore, handler, it, this) },
            { player, ticket -> ClearSubtitlePostedRunnable(player, ticket, this) })
    }

    override fun prepareSubtitle(url: String, mime: String, lang: String, label: String, kind: String) {
        // No player is needed, so subtitles can be prepared before createExoInstance.
        onCallingThread { PrepareSubtitleRunnable(it, mime, lang, label, kind, url, this) }
    }

    override fun addImage(minWidth: Int, url: String) {
        onCallingThread { AddImageAtomicRunnable(it, this, minWidth, url) }
    }

    override fun clearImages() {
        onCallingThread { ClearImagesAtomicRunnable(it, this) }
    }

    override fun prepareMetadata(title: String?, subtitle: String?, publisher: String?, pubDate: String?) {
        runOnUiThread {
            // Null title or subtitle reach the media session as empty strings.
            owner.mediaSession.setMetadata(title ?: "", subtitle ?: "")
        }
    }

    override fun reset() {
        if (destroyed) {
            return
        }
        // Always goes to the pool, even from the UI thread, and needs no player, unlike handOver.
        pool.execute(ResetAcquireRunnable(atomicLock, runSemaphore, handler, this))
    }

    override fun suppressEvents() {
        setReconfiguring(true)
    }

    @Throws(InterruptedException::class)
    override fun isPlaying(): Boolean {
        // Preset to false, so without a player this returns false; likewise duration gives -1.0,
        // the positions 0.0 and speed 1f.
        val returnVal = Ref.ObjectRef<Any?>().apply { element = false }
        return readBlocking(exoPlayer, returnVal,
            { player, sts -> IsPlayingBlockingRunnable(runSemaphore, handler, returnVal, player, sts) },
            { player, sts, ticket -> IsPlayingBlockingPostRunnable(returnVal, player, sts, ticket) }) as Boolean
    }

    @Throws(InterruptedException::class)
    override fun getDuration(): Double {
        val returnVal = Ref.ObjectRef<Any?>().apply { element = -1.0 }
        return readBlocking(exoPlayer, returnVal,
            { player, sts -> GetDurationBlockingRunnable(runSemaphore, handler, returnVal, player, sts, this) },
            { player, sts, ticket -> GetDurationBlockingPostRunnable(returnVal, player, sts, ticket, this) }) as Double
    }

    @Throws(InterruptedException::class)
    override fun getCurrentPosition(): Double {
        val returnVal = Ref.ObjectRef<Double>().apply { element = 0.0 }
        return readBlocking(exoPlayer, returnVal,
            { player, sts -> GetCurrentPositionBlockingRunnable(runSemaphore, handler, returnVal, player, sts, this) },
            { player, sts, ticket -> CurrentPositionPostedRunnable(returnVal, player, sts, ticket, this) })
    }

    @Throws(InterruptedException::class)
    override fun getBufferedPosition(): Double {
        val returnVal = Ref.ObjectRef<Double>().apply { element = 0.0 }
        return readBlocking(exoPlayer, returnVal,
            { player, sts -> BufferedPositionAcquireRunnable(runSemaphore, handler, returnVal, player, sts) },
            { player, sts, ticket -> BufferedPositionPostedRunnable(returnVal, player, sts, ticket) })
    }

    override fun getPlaybackSpeed(): Float {
        val returnVal = Ref.ObjectRef<Any?>().apply { element = 1f }
        return readBlocking(exoPlayer, returnVal,
            { player, sts -> GetPlaybackSpeedBlockingRunnable(runSemaphore, handler, returnVal, player, sts) },
            { player, sts, ticket -> GetPlaybackSpeedBlockingPostRunnable(returnVal, player, sts, ticket) }) as Float
    }

    /**
     * Audio tracks as "id:language:label:active:main:description:channels", the id being the
     * track group id with ':' as '_' (as selectAudio expects it).
     */
    fun emitAudioInfo(tracks: Tracks) {
        // Only supported groups count, and each group's first format stands for the whole group.
        tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
            .map { group ->
                val fmt = group.getTrackFormat(0)
                "${group.mediaTrackGroup.id.replace(':', '_')}:"
                    .plus("${fmt.language ?: "und"}:")
                    .plus("${fmt.label?.replace(':', '_') ?: ""}:")
                    .plus("${group.isSelected}:")
                    .plus("${fmt.roleFlags and C.ROLE_FLAG_MAIN != 0 || fmt.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0}:")
                    .plus("${fmt.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0}:")
                    .plus(if (fmt.channelCount == androidx.media3.common.Format.NO_VALUE) "0" else "${fmt.channelCount}")
            }
            .toSet()
            .apply {
                // With no audio tracks, no event is sent.
                if (this.isEmpty()) {
                    Log.d("$TAG[AUD]", "none found")
                } else {
                    // Builds a single-quoted array such as ['x', 'y'] inside the payload, not
                    // strict JSON.
                    dispatch(ExoPlayerEvents.AUDIO, "{tracks: ${this.joinToString("', '", "['", "']")}}")
                }
            }
    }

    fun emitSubtitleInfo(tracks: Tracks) {
        tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
            .map { group ->
                val fmt = group.getTrackFormat(0)
                SubtitleTrack(
                    fmt.language ?: "und",
                    if (fmt.roleFlags and (C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
                        SubtitleKind.CLOSED_CAPTIONS
                    } else {
                        SubtitleKind.NORMAL
                    },
                    group.isSelected,
                    fmt.label ?: ""
                )
            }
            .toSet()
            .apply {
                if (this.isEmpty()) {
                    Log.d("$TAG[SUB]", "none found")
                } else {
                    // The set is serialised with the shared format; an empty set sends no event.
                    dispatch(ExoPlayerEvents.SUBTITLE, "{subtitles: ${format.encodeToString(this)}}")
                }
            }
    }

    /**
     * Video levels as {id, label, width, height, bitrate, active}; width and height go back in
     * selectVideoTrack.
     */
    fun emitVideoLevels(tracks: Tracks) {
        val levels = buildJsonArray {
            // Video groups are taken whether or not they are supported, so support is checked per
            // track below.
            tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.forEach { group ->
                for (i in 0 until group.length) {
                    if (!group.isTrackSupported(i)) continue
                    val fmt = group.getTrackFormat(i)
                    add(buildJsonObject {
                        // The id is the group id plus the track index; for example, group "0:v" at
                        // index 2 gives "0_v_2".
                        put("id", "${group.mediaTrackGroup.id.replace(':', '_')}_$i")
                        // Without a label, the height names the level; for example, 720 gives
                        // "720p".
                        put("label", fmt.label ?: "${fmt.height}p")
                        put("width", fmt.width)
                        put("height", fmt.height)
                        put("bitrate", fmt.bitrate)
                        put("active", JsonPrimitive(group.isTrackSelected(i)))
                    })
                }
            }
        }
        // With no supported video track, no event is sent.
        if (levels.isEmpty()) {
            Log.d("$TAG[VID]", "none found")
        } else {
            dispatch(ExoPlayerEvents.VIDEO_LEVELS, "{levels: $levels}")
        }
    }
}
