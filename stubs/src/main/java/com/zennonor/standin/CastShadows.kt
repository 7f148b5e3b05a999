// Robolectric shadows that stand in for Google Play services' side of the Cast framework, which is not on
// these machines: CastContext.getSharedInstance reads the options provider named in the manifest, takes
// its getCastOptions and returns one shared CastContext holding them. Its SessionManager, CastSession and
// RemoteMediaClient talk to the plain Cast devices of CastDeviceStandIn (none until a caller adds one).
package com.zennonor.standin

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.SessionTransferCallback
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.shadow.api.Shadow

/** Robolectric resets only the shadows of ShadowProviders after each test: this one resets the Cast stand-in. */
class CastStandInResetProvider : ShadowProvider {
    override fun reset(classTracker: ClassTracker) = ShadowCastContext.reset()
    override fun getProvidedPackageNames() = arrayOf<String>()
    override fun getShadows() = emptyList<Map.Entry<String, String>>()
}

@Implements(CastContext::class)
class ShadowCastContext {
    private lateinit var castOptions: CastOptions
    internal lateinit var context: Context
    internal lateinit var sessionManager: SessionManager
    internal val transferCallbacks = mutableListOf<SessionTransferCallback>()

    @Implementation
    fun getCastOptions(): CastOptions = castOptions

    @Implementation
    fun getSessionManager(): SessionManager = sessionManager

    @Implementation
    fun addSessionTransferCallback(callback: SessionTransferCallback) {
        transferCallbacks += callback
    }

    @Implementation
    fun removeSessionTransferCallback(callback: SessionTransferCallback) {
        transferCallbacks -= callback
    }

    companion object {
        private var shared: CastContext? = null

        internal val sharedShadow: ShadowCastContext?
            get() = shared?.let { Shadow.extract(it) }

        @JvmStatic
        @Implementation
        fun getSharedInstance(): CastContext? = shared

        @JvmStatic
        @Implementation
        fun getSharedInstance(context: Context): CastContext = synchronized(this) {
            shared ?: create(context.applicationContext ?: context).also { shared = it }
        }

        @JvmStatic
        @Implementation
        fun getSharedInstance(context: Context, executor: Executor): Task<CastContext> {
            val source = TaskCompletionSource<CastContext>()
            executor.execute {
                try {
                    source.setResult(getSharedInstance(context))
                } catch (e: Exception) {
                    source.setException(e)
                }
            }
            return source.task
        }

        private fun create(context: Context): CastContext {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            val providerName = metaData?.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)
                ?: throw IllegalStateException(
                    "The fully qualified name of the implementation of OptionsProvider must be provided as a " +
                        "metadata in the AndroidManifest.xml with key ${CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY}."
                )
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            val castContext = Shadow.newInstanceOf(CastContext::class.java)
            Shadow.extract<ShadowCastContext>(castContext).also {
                it.castOptions = provider.getCastOptions(context)
                it.context = context
                it.sessionManager = Shadow.newInstanceOf(SessionManager::class.java)
            }
            return castContext
        }

        @JvmStatic
        @Resetter
        fun reset() {
            shared = null
            CastDeviceStandIn.reset()
        }
    }
}

/** Starts a session on a stand-in device when its route is selected, and ends it. */
@Implements(SessionManager::class)
class ShadowSessionManager {
    private val listeners = mutableListOf<SessionManagerListener<Session>>()
    private var current: CastSession? = null
    private var sessionCount = 0

    @Implementation
    fun getCurrentCastSession(): CastSession? = current

    @Implementation
    fun getCurrentSession(): Session? = current

    @Suppress("UNCHECKED_CAST")
    @Implementation
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        // The sessionClass argument is ignored here, so every listener receives every session,
        // unlike the Cast framework, which reports only sessions of the class the listener was
        // registered for.
        listeners += listener as SessionManagerListener<Session>
    }

    @Implementation
    fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, sessionClass: Class<T>) {
        listeners.removeAll { it === listener }
    }

    @Implementation
    fun endCurrentSession(stopCasting: Boolean) {
        val session = current ?: return
        val shadow = Shadow.extract<ShadowCastSession>(session)
        shadow.state = ShadowSession.DISCONNECTING
        CastDeviceStandIn.post { listeners.toList().forEach { it.onSessionEnding(session) } }
        CastDeviceStandIn.post {
            shadow.state = ShadowSession.DISCONNECTED
            current = null
            // With stopCasting the receiver application stops, and with it its media session.
            if (stopCasting) Shadow.extract<ShadowRemoteMediaClient>(shadow.client).receiverStopped()
            listeners.toList().forEach { it.onSessionEnded(session, 0) }
            CastDeviceStandIn.routeSessionEnded(shadow.device)
        }
    }

    internal fun start(device: CastDeviceStandIn.Device) {
        current?.let { endCurrentSession(false) }
        val session = Shadow.newInstanceOf(CastSession::class.java)
        val shadow = Shadow.extract<ShadowCastSession>(session)
        shadow.device = device
        shadow.sessionId = "${device.castDevice.deviceId}-session-${++sessionCount}"
        shadow.client = Shadow.newInstanceOf(RemoteMediaClient::class.java)
        Shadow.extract<ShadowRemoteMediaClient>(shadow.client).device = device
        shadow.state = ShadowSession.CONNECTING
        CastDeviceStandIn.sessions += session
        CastDeviceStandIn.post {
            current = session
            listeners.toList().forEach { it.onSessionStarting(session) }
        }
        CastDeviceStandIn.post {
            shadow.state = ShadowSession.CONNECTED
            listeners.toList().forEach { it.onSessionStarted(session, shadow.sessionId!!) }
        }
    }
}

@Implements(Session::class)
open class ShadowSession {
    internal var sessionId: String? = null
    internal var state = DISCONNECTED

    @Implementation
    fun getSessionId(): String? = sessionId

    @Implementation
    fun isConnected(): Boolean = state == CONNECTED

    @Implementation
    fun isConnecting(): Boolean = state == CONNECTING

    @Implementation
    fun isDisconnecting(): Boolean = state == DISCONNECTING

    @Implementation
    fun isDisconnected(): Boolean = state == DISCONNECTED

    companion object {
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val DISCONNECTING = 3
        const val DISCONNECTED = 4
    }
}

/** A session on a stand-in device: volume, Cast listeners, and messages on namespaces, kept and answerable. */
@Implements(CastSession::class)
class ShadowCastSession : ShadowSession() {
    internal lateinit var device: CastDeviceStandIn.Device
    internal lateinit var client: RemoteMediaClient
    private val castListeners = mutableListOf<Cast.Listener>()
    internal val messageCallbacks = linkedMapOf<String, Cast.MessageReceivedCallback>()

    /** Messages the sender sent, as (namespace, message), in order. */
    val sentMessages = mutableListOf<Pair<String, String>>()

    @Implementation
    fun getCastDevice(): CastDevice = device.castDevice

    @Implementation
    fun getRemoteMediaClient(): RemoteMediaClient? = client.takeIf { state != DISCONNECTED }

    @Implementation
    fun sendMessage(namespace: String, message: String): PendingResult<Status> {
        if (state != CONNECTED && state != CONNECTING) {
            return CastDeviceStandIn.PendingStandInResult(Status(RemoteMediaClient.STATUS_FAILED, "not connected"))
        }
        sentMessages += namespace to message
        return CastDeviceStandIn.PendingStandInResult(Status.RESULT_SUCCESS)
    }

    @Implementation
    fun setMessageReceivedCallbacks(namespace: String, callback: Cast.MessageReceivedCallback) {
        messageCallbacks[namespace] = callback
    }

    @Implementation
    fun removeMessageReceivedCallbacks(namespace: String) {
        messageCallbacks.remove(namespace)
    }

    @Implementation
    fun addCastListener(listener: Cast.Listener) {
        castListeners += listener
    }

    @Implementation
    fun removeCastListener(listener: Cast.Listener) {
        castListeners -= listener
    }

    @Implementation
    fun getVolume(): Double = device.volume

    @Implementation
    fun setVolume(volume: Double) {
        device.volume = volume
        CastDeviceStandIn.post { castListeners.toList().forEach { it.onVolumeChanged() } }
    }

    /** The receiver answers: a message on one of the session's namespaces reaches its callback. */
    fun receive(namespace: String, message: String) {
        CastDeviceStandIn.post { messageCallbacks[namespace]?.onMessageReceived(device.castDevice, namespace, message) }
    }
}

/**
 * The receiver's media player: keeps what it was loaded with, its play state, the position (from the clock,
 * at the playback rate), the rate and the active tracks; answers each call with a pending result and reports
 * status and progress to the registered callbacks.
 */
@Implements(RemoteMediaClient::class)
class ShadowRemoteMediaClient {
    internal lateinit var device: CastDeviceStandIn.Device
    private val callbacks = mutableListOf<RemoteMediaClient.Callback>()
    private val progressListeners = linkedMapOf<RemoteMediaClient.ProgressListener, Long>()

    /** The last load request, as the sender built it. */
    var loadRequest: MediaLoadRequestData? = null
        private set
    private var mediaInfo: MediaInfo? = null
    private var mediaSessionId = 0L
    private var playerState = MediaStatus.PLAYER_STATE_IDLE
    private var idleReason = MediaStatus.IDLE_REASON_NONE
    private var playbackRate = 1.0
    private var activeTrackIds = longArrayOf()
    private var position = 0L
    private var positionAt = 0L
    private var ticking = false

    @Implementation
    fun registerCallback(callback: RemoteMediaClient.Callback) {
        callbacks += callback
    }

    @Implementation
    fun unregisterCallback(callback: RemoteMediaClient.Callback) {
        callbacks -= callback
    }

    @Implementation
    fun addProgressListener(listener: RemoteMediaClient.ProgressListener, periodMs: Long): Boolean {
        progressListeners[listener] = periodMs
        scheduleProgress()
        return true
    }

    @Implementation
    fun removeProgressListener(listener: RemoteMediaClient.ProgressListener) {
        progressListeners.remove(listener)
    }

    @Implementation
    fun load(request: MediaLoadRequestData): PendingResult<RemoteMediaClient.MediaChannelResult> {
        val queue = request.queueData
        val item = queue?.items?.getOrNull(queue.startIndex)
        loadRequest = request
        mediaInfo = request.mediaInfo ?: item?.media
        mediaSessionId++
        idleReason = MediaStatus.IDLE_REASON_NONE
        playbackRate = request.playbackRate
        activeTrackIds = request.activeTrackIds ?: item?.activeTrackIds ?: longArrayOf()
        val startMs = when {
            request.currentTime >= 0 -> request.currentTime
            queue != null && queue.startTime >= 0 -> queue.startTime
            item != null && !item.startTime.isNaN() -> (item.startTime * 1000).toLong()
            else -> 0L
        }
        setPosition(startMs)
        playerState = if (request.autoplay ?: item?.autoplay ?: true) {
            MediaStatus.PLAYER_STATE_PLAYING
        } else {
            MediaStatus.PLAYER_STATE_PAUSED
        }
        CastDeviceStandIn.post { callbacks.toList().forEach { it.onMetadataUpdated() } }
        return changed(request.customData)
    }

    @Implementation
    fun play(): PendingResult<RemoteMediaClient.MediaChannelResult> = withMedia {
        setPosition(getApproximateStreamPosition())
        playerState = MediaStatus.PLAYER_STATE_PLAYING
    }

    @Implementation
    fun pause(): PendingResult<RemoteMediaClient.MediaChannelResult> = withMedia {
        setPosition(getApproximateStreamPosition())
        playerState = MediaStatus.PLAYER_STATE_PAUSED
    }

    @Implementation
    fun stop(): PendingResult<RemoteMediaClient.MediaChannelResult> = withMedia {
        endMedia(MediaStatus.IDLE_REASON_CANCELED)
    }

    @Implementation
    fun seek(options: MediaSeekOptions): PendingResult<RemoteMediaClient.MediaChannelResult> = withMedia {
        val duration = getStreamDuration()
        setPosition(if (duration > 0) options.position.coerceIn(0, duration) else options.position.coerceAtLeast(0))
        when (options.resumeState) {
            MediaSeekOptions.RESUME_STATE_PLAY -> playerState = MediaStatus.PLAYER_STATE_PLAYING
            MediaSeekOptions.RESUME_STATE_PAUSE -> playerState = MediaStatus.PLAYER_STATE_PAUSED
        }
    }

    @Implementation
    fun setPlaybackRate(rate: Double): PendingResult<RemoteMediaClient.MediaChannelResult> = withMedia {
        setPosition(getApproximateStreamPosition())
        playbackRate = rate
    }

    @Implementation
    fun setActiveMediaTracks(trackIds: LongArray): PendingResult<RemoteMediaClient.MediaChannelResult> = withMedia {
        activeTrackIds = trackIds.copyOf()
    }

    @Implementation
    fun hasMediaSession(): Boolean = mediaInfo != null

    @Implementation
    fun getMediaInfo(): MediaInfo? = mediaInfo

    @Implementation
    fun getPlayerState(): Int = playerState

    @Implementation
    fun getIdleReason(): Int = idleReason

    @Implementation
    fun isPlaying(): Boolean = playerState == MediaStatus.PLAYER_STATE_PLAYING

    @Implementation
    fun isPaused(): Boolean = playerState == MediaStatus.PLAYER_STATE_PAUSED

    @Implementation
    fun isLiveStream(): Boolean = mediaInfo?.streamType == MediaInfo.STREAM_TYPE_LIVE

    @Implementation
    fun getStreamDuration(): Long = mediaInfo?.streamDuration ?: 0L

    /** The sender gave no seekable window for live streams, so there is none. */
    @Implementation
    fun getApproximateLiveSeekableRangeStart(): Long = 0L

    @Implementation
    fun getApproximateLiveSeekableRangeEnd(): Long = 0L

    @Implementation
    fun getApproximateStreamPosition(): Long {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return position
        val now = position + ((SystemClock.elapsedRealtime() - positionAt) * playbackRate).toLong()
        val duration = getStreamDuration()
        return if (duration > 0) now.coerceAtMost(duration) else now
    }

    @Implementation
    fun getMediaStatus(): MediaStatus? {
        if (mediaSessionId == 0L) return null
        return MediaStatus.Builder()
            .setMediaSessionId(mediaSessionId)
            .setMediaInfo(mediaInfo)
            .setPlayerState(playerState)
            .setIdleReason(idleReason)
            .setPlaybackRate(if (playerState == MediaStatus.PLAYER_STATE_PLAYING) playbackRate else 0.0)
            .setStreamPosition(getApproximateStreamPosition())
            .setActiveTrackIds(activeTrackIds)
            .setStreamVolume(device.volume)
            .build()
    }

    internal fun receiverStopped() {
        if (mediaInfo != null) {
            endMedia(MediaStatus.IDLE_REASON_INTERRUPTED)
            changed(null)
        }
    }

    private fun endMedia(reason: Int) {
        setPosition(getApproximateStreamPosition())
        mediaInfo = null
        playerState = MediaStatus.PLAYER_STATE_IDLE
        idleReason = reason
    }

    private fun setPosition(ms: Long) {
        position = ms
        positionAt = SystemClock.elapsedRealtime()
    }

    private fun withMedia(change: () -> Unit): PendingResult<RemoteMediaClient.MediaChannelResult> {
        if (mediaInfo == null) {
            return result(Status(RemoteMediaClient.STATUS_FAILED), null)
        }
        change()
        return changed(null)
    }

    /** Reports the new status (and progress) to the callbacks, then completes the request. */
    private fun changed(customData: JSONObject?): PendingResult<RemoteMediaClient.MediaChannelResult> {
        CastDeviceStandIn.post {
            callbacks.toList().forEach { it.onStatusUpdated() }
            reportProgress()
        }
        scheduleProgress()
        return result(Status.RESULT_SUCCESS, customData)
    }

    private fun result(status: Status, customData: JSONObject?): PendingResult<RemoteMediaClient.MediaChannelResult> =
        CastDeviceStandIn.PendingStandInResult(MediaChannelStandInResult(status, customData))

    private fun reportProgress() {
        if (mediaInfo == null) return
        val position = getApproximateStreamPosition()
        progressListeners.keys.toList().forEach { it.onProgressUpdated(position, getStreamDuration()) }
    }

    private fun scheduleProgress() {
        if (ticking || playerState != MediaStatus.PLAYER_STATE_PLAYING || progressListeners.isEmpty()) return
        ticking = true
        // All listeners are called at the shortest period among them, whereas RemoteMediaClient
        // calls each progress listener at the period it was added with.
        CastDeviceStandIn.postDelayed(progressListeners.values.min()) {
            ticking = false
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                reportProgress()
                scheduleProgress()
            }
        }
    }

    private class MediaChannelStandInResult(
        private val status: Status,
        private val customData: JSONObject?,
    ) : RemoteMediaClient.MediaChannelResult {
        override fun getStatus(): Status = status
        override fun getCustomData(): JSONObject? = customData
        override fun getMediaError(): MediaError? = null
    }
}
