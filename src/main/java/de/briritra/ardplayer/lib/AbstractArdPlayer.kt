package de.briritra.ardplayer.lib

import android.app.Activity
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Color
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.os.postDelayed
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.webkit.WebViewAssetLoader
import de.briritra.ardplayer.lib.compose.ArdPlayerColors
import de.briritra.ardplayer.lib.compose.displayListStyleAudio
import de.briritra.ardplayer.lib.compose.displayListStyleVideo
import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory
import de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement
import de.briritra.ardplayer.lib.jsinterface.ThreadSafeMediaElementWrapper
import de.briritra.ardplayer.lib.jsinterface.TrackingDelegates
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.DisplayList
import de.briritra.ardplayer.lib.model.DisplayNodeUpdate
import de.briritra.ardplayer.lib.model.EPGData
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.SettingsStorage
import de.briritra.ardplayer.lib.model.encodeEvent
import de.briritra.ardplayer.lib.model.format
import java.io.IOException
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Generic over the native view type V that subclasses create for local playback; the class also
 * serves as the sticky-audio slide callback and as a process lifecycle observer, which it
 * registers only once the page has loaded.
 */
abstract class AbstractArdPlayer<V : View> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), ArdPlayerPublicInterface,
    ArdPlayerStickyAudioBehaviour.StickyAudioSlideCallback, LifecycleEventObserver {
    companion object {
        private const val TAG = "[APlayer]"
    }

    /**
     * The process-wide lifecycle, not the hosting activity's: it scopes the state-flow collectors
     * and drives the timer switch in onStateChanged.
     */
    internal val lifecycle = ProcessLifecycleOwner.get().lifecycle

    /**
     * Holds the tracker delegate factories exposed near the end of the class and adds the tracking
     * script interfaces to the WebView, once at creation and once more after page load.
     */
    private val trackingDelegate = TrackingDelegates()

    /**
     * Entries may be null; null slots are pruned whenever an interceptor is added or removed, and
     * emitEvent asks the entries in insertion order before its default handling.
     */
    private val eventInterceptor = mutableListOf<EventInterceptor?>()

    /**
     * Factories creating media elements, keyed by the requesting controller
     */
    internal val mediaElementFactories: MutableMap<String, ARDPlayerMediaElementFactory> =
        linkedMapOf()

    /**
     * The change block runs on reassignment; when the delegate really changes, the new delegate's
     * volume, or the system media volume if it was cleared, is pushed to the script so its volume
     * display matches.
     */
    private var volumeDelegate: ARDPlayerAudioVolumeDelegate? by weakReference(null) { oldDelegate, newDelegate ->
        if (oldDelegate != newDelegate) {
            // sync changed delegate values
            sendVolumeUpdate(newDelegate?.currentMediaVolume ?: audioManager.currentMediaVolume, newDelegate)
        }
    }

    /**
     * Lazily created on first access, on the main thread in all cases. Other threads don't hold the
     * lazy's lock while they wait for the main thread, which may itself read the session meanwhile.
     */
    override val mediaSession: ArdPlayerMediaSessionImpl by lazy(LazyThreadSafetyMode.PUBLICATION) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            ArdPlayerMediaSessionImpl(this)
        } else {
            Log.w(TAG, "init mediasession outside ui thread")
            // the media session has to be created on the main thread, block until it is available
            val channel = Semaphore(1)
            lateinit var result: ArdPlayerMediaSessionImpl
            // The permit is taken up front so the second acquire below blocks this thread until
            // the posted block has read the session on the main thread and released the permit.
            channel.acquire()
            uiHandler.post {
                // On the main thread this read takes the first branch of the lazy initialiser, so
                // the instance is created there and published to the waiting thread.
                result = mediaSession
                channel.release()
            }
            channel.acquire()
            result
        }
    }

    /**
     * Main-thread handler; WebView and view work requested from bridge, network or background
     * threads is posted through it.
     */
    internal val uiHandler: Handler =  Handler(Looper.getMainLooper())

    // use background handler for non-ui player callbacks

    private val backgroundThread: HandlerThread = HandlerThread("ARDPlayerAsync").apply { start() }

    /**
     * Serialises event handling and media session updates off the main thread; its thread is quit
     * in destroy and finishDestroy, after which posts to it are dropped.
     */
    protected val backgroundHandler: Handler = Handler(backgroundThread.looper)

    /**
     * When the combined handler is replaced or cleared, an internal bottom sheet is handed the new
     * handler's fragment manager; without one, a showing sheet is kept with no manager and a
     * hidden one is concealed and dropped, and any external sheet implementation is dropped as
     * well.
     */
    private var _playerEventHandler: ArdPlayerEventHandler? by weakReference(null) { oldHandler, newHandler ->
        Log.d(TAG, "replacing playerEventHandler - $newHandler")

        // Clearing the handler goes through this cleanup even when it was already null.
        if (newHandler == null || oldHandler != newHandler) {
            val sheet = _bottomSheet
            if (sheet is BottomSheetBaseImpl) {
                val manager = newHandler?.provideFragmentManager()
                if (manager != null) {
                    sheet.fragmentManager = manager
                } else {
                    // bottom sheet doesn't match, either cleanup or allow recreation
                    if (sheet.isShowing) {
                        Log.v(TAG, "bottom sheet showing, handler/fragment manager null - assuming recreation")
                        sheet.fragmentManager = null
                    } else {
                        Log.w(TAG, "could not reset fragment manager for existing bottomSheet - clearing instance")
                        sheet.conceal {}
                        _bottomSheet = null
                    }
                }
            } else {
                if (sheet != null) {
                    Log.w(TAG, "external bottom sheet impl may be holding critical resources - clearing instance")
                    _bottomSheet = null
                }
            }
        }
    }

    /**
     * Setting this also makes it the fallback for each of the separate handlers below that has not
     * been set itself.
     */
    @Deprecated("Use the exploded separate event handlers!", level = DeprecationLevel.WARNING)
    override var playerEventHandler: ArdPlayerEventHandler?
        get() = _playerEventHandler
        set(value) { _playerEventHandler = value }

    // the separate handlers fall back to the combined event handler
    override var playerCallbackHandler: ARDPlayerCallbackHandler? by weakReference(null, { _playerEventHandler })

    override var playerContentCallbackHandler: ARDPlayerContentCallbackHandler? by weakReference(
        null, { _playerEventHandler })

    override var playerContextHandler: ARDPlayerContextHandler? by weakReference(null, { _playerEventHandler })

    override var playerPlaylistHandler: ARDPlayerPlaylistHandler? by weakReference(null, { _playerEventHandler })

    override var playerSettingsHandler: ARDPlayerSettingsHandler? by weakReference(null, { _playerEventHandler })

    /**
     * Single permit, taken by resetViewHierarchy and evalJsWithLock and released only by the page
     * through unlockRecreateLock, so a new create or dispose script waits until the previous one
     * has run its setTimeout step.
     */
    private val recreateLock = Semaphore(1)
    /**
     * Single permit, taken before each reconfigure or dispose and released by the page through
     * unlockReconfigureLock; destroy waits on it for about two seconds at most.
     */
    private val reconfigureLock = Semaphore(1)

    /**
     * Mutable backing state for every public getter and for viewModelData; most of it is written
     * from the script bridge callbacks.
     */
    private val state = ArdPlayerMutableStateFlow()

    /**
     * Assigning this or mc feeds the isConfigured combination, which then reapplies the
     * configuration.
     */
    final override var pc: PlayerConfig?
        set(value) { state.pc.value = value }
        get() = state.pc.value

    final override var mc: MediaCollection?
        set(value) { state.mc.value = value }
        get() = state.mc.value

    /**
     * Lazy so the TV check on the context runs once; its first read happens while the scale
     * detector is built.
     */
    private val isTV by lazy { context.isTV }

    /**
     * Pinch gestures are only wired up on non-TV devices; onInterceptTouchEvent feeds this
     * detector without consuming any touches.
     */
    private val scaleDetector = when (isTV) {
        //do nothing, dont enable scaleDetector for tv
        true -> null
        else -> ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // A growing span (fingers spreading, e.g. 200 to 230 px) asks the script for COVER
                // scaling, a shrinking one for CONTAIN; equal spans send nothing. The escaped
                // quotes make the argument a JS string literal.
                if (detector.currentSpan > detector.previousSpan) {
                    runPlayerCommand("setVideoScaleInternal", "\'COVER\'")
                } else if (detector.currentSpan < detector.previousSpan) {
                    runPlayerCommand("setVideoScaleInternal", "\'CONTAIN\'")
                }
                return true
            }
            // Returning true accepts the gesture so onScale keeps receiving updates for it.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }
            override fun onScaleEnd(detector: ScaleGestureDetector) {}
        }, uiHandler)
    }

    /**
     * Provide activity context required for [ArdPlayerEvent] methods (presenting BottomSheets, opening Intents)
     *
     * May cause memory leaks if not reset (e.g. __null__ or inner activity) in onPause or onDestroy
     */
    open var activityContext: Context? = null

    /**
     * Assigned from elsewhere; startForeground and stopForeground only act while it is set, and
     * onStop skips its work while it reports active.
     */
    internal var foregroundService: ArdPlayerService? = null

    /**
     * Never assigned in edit mode, which is why the lifecycle code checks isInitialized before
     * touching it.
     */
    internal lateinit var webView: WebView
        private set

    /**
     * Cached sheet returned by getBottomSheet; dropped on handler changes without a fragment
     * manager and in clearSheetResources, and concealed in destroy.
     */
    private var _bottomSheet: BottomSheet? = null

    /**
     * These registrations are made in init and each one is unregistered and nulled in destroy;
     * audioManager also serves as the volume source when no volume delegate is set.
     */
    private var audioContentObserver: ContentObserver? = null
    private var audioManager: AudioManager? = null
    private var audioCallback: AudioDeviceCallback? = null

    private var hdmiBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Only created when the WebView engine is old enough to need the network polyfill.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Latest insets; held until the page is ready and re-applied to every newly assigned layout
     * controller.
     */
    private var safeInsets: Insets? = null

    /**
     * Its enabled state mirrors willHandleBackNav as reported by the page; the host has to add it
     * to its back dispatcher for it to take effect.
     */
    val onBackPressedCallback = object : OnBackPressedCallback(state.willHandleBackNav) {
        override fun handleOnBackPressed() {
            navigateBack()
        }
    }

    override val playbackAnalyticsManager: PlaybackAnalyticsManager = PlaybackAnalyticsManager()

    // MediaRouter
    internal var mediaRouterManager: CastMenuMediaRouterManager? = null

    /**
     * On each assignment the new controller learns whether the player is still unusable and
     * receives any stored insets.
     */
    override var layoutController: ArdPlayerLayoutController? by weakReference(null) { _, controller ->
        // update status of unconfigured player
        controller?.setPlayerUnavailable(!isInitialised)
        // apply latest safeInsets
        val insets = safeInsets
        if (insets != null) {
            controller?.applySafeInsets(insets)
        }
    }

    /**
     * Each assignment sends the menu to the script as an event; the create script sends it again
     * after a reconfigure whenever it has entries.
     */
    override var audioContextMenu: ContextMenu? by weakReference(null)  { _, menu ->
        this.sendPlayerEvent(menu.encodeEvent())
    }

    /**
     * Read-only flows over the same state, created on first access.
     */
    val viewModelData: ArdPlayerViewModelInterface by lazy { ArdPlayerStateFlow() }

    internal fun addInterceptor(interceptor: EventInterceptor) {
        val temp by weakReference(interceptor)
        eventInterceptor.add(temp)
        // Prunes null slots left behind by earlier entries.
        eventInterceptor.removeAll { it == null }
    }

    internal fun removeInterceptor(interceptor: EventInterceptor) {
        eventInterceptor.removeAll { it == interceptor || it == null }
    }

    internal fun setVolumeDelegate(delegate: ARDPlayerAudioVolumeDelegate) {
        volumeDelegate = delegate
    }

    internal fun removeVolumeDelegate(delegate: ARDPlayerAudioVolumeDelegate) {
        // Only the current delegate can remove itself, so a late removal from a replaced delegate
        // leaves the newer one in place.
        if (volumeDelegate == delegate) {
            volumeDelegate = null
        }
    }

    internal fun sendVolumeUpdate(volume: Float, fromDelegate: ARDPlayerAudioVolumeDelegate?) {
        // Updates from any delegate other than the current one are ignored, so a stale delegate
        // cannot overwrite the shown volume.
        if (volumeDelegate == fromDelegate) {
            Log.v(TAG, "send volume update $volume")
            // A volume of exactly 0f is reported as muted; e.g. 0.4 sends volume: 0.4, muted:
            // false.
            sendPlayerEvent("{ type: 'Player.EXTERNAL_VOLUME_UPDATE', volume: $volume, muted: ${volume == 0f}, track: true }")
        }
    }

    private fun createWebView(ctx: Context): WebView {
        // Builds and configures the WebView, attaches the controller, timeout and tracking
        // interfaces, starts loading the bundled page for the detected engine version and, on old
        // engines, registers a network callback.
        Log.v(TAG, "createWebView")
        val webView = WebView(ctx)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the page start playback without a tap, so native play commands and autoplay work.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setNeedInitialFocus(false)
        settings.userAgentString = "ArdPlayer embedded Android de.briritra.ardplayer.lib:6.9.5:release"
        webView.webChromeClient = ConsoleLoggingChromeClient()
        // serve the bundled player from the app assets
        webView.webViewClient = ArdWebViewClient(ctx, this)
        // Exposed to the page as window.controller; the create and dispose scripts call its
        // emitEvent, state update and unlock methods.
        webView.addJavascriptInterface(ArdPlayerJavascriptInterface(this, uiHandler), "controller")
        // JS timers are run on the main looper. NativeTimeouts.triggerTimeout(handle) is called after
        // delay ms, and the lifecycle observer switches the page to these timers below RESUMED.
        webView.addJavascriptInterface(NativeTimeoutBridge(this), "timeoutController")
        // Registers the tracking bridges needed at load; more communication is set up after
        // pageLoaded.
        trackingDelegate.addJavascriptInterfaceTo(webView)

        if (isTV) {
            // On TV, when the WebView loses focus while the activity window has focus but no view
            // holds it, focus is handed back so remote keys keep reaching the player.
            webView.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val activity = this.activityContext as? Activity ?: return@setOnFocusChangeListener
                    if (activity.hasWindowFocus() &&
                        activity.currentFocus == null) {
                        this.webView.requestFocus()
                    }
                }
            }
        }

        // determine webview chrome version
        val webViewChromeVersion = Regex("Chrome/(\\d+)")
            .find(WebSettings.getDefaultUserAgent(context), 0)
            ?.groupValues
            ?.lastOrNull()?.toIntOrNull() ?: -1

        // Engines up to 45 (or unparsed, -1) use 45; newer ones use their decade clamped to
        // 50..70. Examples: 52 gives 50, 66 gives 60, 83 gives 70.
        val webViewTarget = if (webViewChromeVersion > 45) ((webViewChromeVersion / 10).coerceAtLeast(5).coerceAtMost(7) * 10) else 45

        Log.v(TAG, "WebView version: $webViewChromeVersion - Using target: $webViewTarget")
        // The path selects the build folder for webViewTarget, e.g. chrome70/index.html, under the
        // default host of WebViewAssetLoader.
        webView.loadUrl("https://appassets.androidplatform.net/assets/player/chrome$webViewTarget/index.html")

        // polyfill the Network Information API for older WebView versions
        if (webViewChromeVersion <= 60) {
            Log.v(TAG, "using NetworkCallback to polyfill Network Information API")
            val builder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // NOT_SUSPENDED exists only from API 28, so older devices match on INTERNET alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            }

            // A callback kept from an earlier call is reused instead of creating a second one.
            val callback = networkCallback ?: object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Availability is reported to the page as a downlink of 10 and loss as 0;
                    // network callbacks arrive off the main thread, hence the posts around
                    // evaluateJavascript.
                    Log.v(TAG, "network available")
                    uiHandler.post {
                        this@AbstractArdPlayer.webView.evaluateJavascript("setCurrentDownlink(10)", {  })
                    }
                }

                override fun onLost(network: Network) {
                    Log.v(TAG, "network lost")
                    uiHandler.post {
                        this@AbstractArdPlayer.webView.evaluateJavascript("setCurrentDownlink(0)", {  })
                    }
                }
            }

            val connectivityManager = ContextCompat.getSystemService(ctx, ConnectivityManager::class.java)

            connectivityManager?.let {
                // Unregistering first keeps the same callback from being registered twice, which
                // ConnectivityManager does not allow.
                networkCallback?.let { previousCallback -> it.unregisterNetworkCallback(previousCallback) }
                it.registerNetworkCallback(builder.build(), callback)
            }
            networkCallback = callback
        }

        return webView
    }

    /**
     * Set once the page calls pageLoaded; until then config, insets and commands are held back,
     * and settings updates and video events are dropped.
     */
    internal var webViewReady = false
        private set(value) {
            if (value) {
                Log.v(TAG, "webview ready")
            }
            val wasReady = field
            field = value
            // Only the false-to-true transition flushes, so a repeated pageLoaded adds no second
            // config run.
            if (!wasReady && value) {
                // apply values that were held back until the page was ready
                safeInsets?.let {
                    applySafeInsets(it)
                    // Cleared after the flush; later applySafeInsets calls store fresh values
                    // again.
                    safeInsets = null
                }
                // Applies any config set before the page loaded, since applyPlayerConfig returns
                // early until this flag is true.
                applyPlayerConfig()
            }
        }
    /**
     * Keeps the WebView from being added twice across hierarchy resets.
     */
    private var webViewAdded = false
    /**
     * Subclass view for local playback, kept at index 0 behind the WebView; recreated on each
     * non-constructor reset and cleared in destroy.
     */
    private var playbackView: V? = null
    /**
     * Null when nothing is pending; holds command and params pairs in call order until
     * isInitialised turns true.
     */
    private var commandBuffer: MutableList<Pair<String, String>>? = null

    /**
     * The element the page currently drives; replaced and disposed by createMediaElement.
     */
    internal var currentMediaElement: ArdPlayerMediaElement<*>? = null

    @Throws(InterruptedException::class)
    internal fun createMediaElement(forController: String): ThreadSafeMediaElementWrapper<*>? {
        // Asks the factory registered under this controller name; an unknown name yields null,
        // which still disposes and clears the previous element. The element's events are routed to
        // dispatchVideoEvent.
        val createdMediaElement: ThreadSafeMediaElementWrapper<*>? =
            mediaElementFactories[forController]?.createMediaElement(
                this,
                Looper.getMainLooper().thread
            ) { event: String, payload: String? -> dispatchVideoEvent(event, payload) }
        // dispose previous instance, if needed (test identity to avoid race conditions with immediate instances)
        if (this.currentMediaElement !== createdMediaElement) {
            Log.v(TAG, "createMediaElement($forController) got new instance, dispose previous instance")
            this.currentMediaElement?.dispose()
            this.currentMediaElement = createdMediaElement
        } else {
            Log.v(TAG, "createMediaElement($forController) got identical instance, skipped dispose")
        }
        return createdMediaElement
    }

    internal fun startForeground(notificationId: Int = -1, notification: Notification? = null) {
        Log.v(TAG, "startForeground ${foregroundService} with $notificationId: $notification")
        // Does nothing when no service is attached; the defaults are passed through unchanged.
        foregroundService?.startForegroundPlayback(notificationId, notification)
    }

    internal fun stopForeground() {
        Log.v(TAG, "stop Foreground ${foregroundService}")
        foregroundService?.stopForegroundPlayback()
        // Posted because the session belongs to the main thread, where reading mediaSession may
        // also create it.
        uiHandler.post {
            mediaSession.deactivate()
        }
    }

    private fun onPlayerConfigChanged() {
        // Called at the start of each applied config: an incomplete config ends foreground
        // playback, a complete one is announced to the media route manager on the main thread.
        if (!isConfigured) {
            stopForeground()
        } else {
            uiHandler.post {
                mediaRouterManager?.onPlayerConfigChanged()
            }
        }
    }

    /**
     * Called from onStart and onStop and around audio device changes that require the playback
     * layer to be reset.
     */
    internal abstract fun onStartImpl()
    internal abstract fun onStopImpl()

    internal inner class ArdPlayerMutableStateFlow {
        // Holds every observable player value; the page writes it through updateStateBool and
        // updateStateDouble, and updateMediaSession turns it into media session state.
        val isInitialised = MutableStateFlow(false)

        val isShowingError = MutableStateFlow(false)
        val isPlaying = MutableStateFlow(false)
        val isAtEnd = MutableStateFlow(false)

        val isBuffering = MutableStateFlow(false)

        val isLive = MutableStateFlow(false)
        val isAudio = MutableStateFlow(false)
        val isFullscreen = MutableStateFlow(false)
        val isRemotePlayback = MutableStateFlow(false)

        // Seconds as reported by the page; updateMediaSession converts them to milliseconds.
        val currentTime = MutableStateFlow(0.0)
        val duration = MutableStateFlow(0.0)

        val mc = MutableStateFlow<MediaCollection?>(null)
        val pc = MutableStateFlow<PlayerConfig?>(null)
        // Exposed read-only and only changed by the combination below.
        val isConfigured = MutableStateFlow(false).also { flow ->
            lifecycle.coroutineScope.launch {
                // the player is configured once both config and media collection are present
                combine(pc, mc) { playerConfig, mediaCollection ->
                    playerConfig != null && mediaCollection != null
                }.collect { configured ->
                    flow.value = configured
                    // Each emission reapplies the config; applyPlayerConfig itself returns early
                    // while the page is not ready.
                    this@AbstractArdPlayer.applyPlayerConfig()
                }
            }
        }.asStateFlow()
        val isCasting = MutableStateFlow(false)

        // Playlist changes are handled by collectPlaylist, started here in the process lifecycle
        // scope.
        val playlist = MutableStateFlow<Playlist?>(null).also { flow ->
            lifecycle.coroutineScope.launch { collectPlaylist(this@ArdPlayerMutableStateFlow, flow) }
        }

        val lightMode = MutableStateFlow(false).also { flow ->
            lifecycle.coroutineScope.launch {
                // Every value, starting with the initial false, is sent as setLightMode and
                // buffered until the player is initialised.
                flow.collect { lightMode ->
                    this@AbstractArdPlayer.runPlayerCommand("setLightMode", lightMode.toString())
                }
            }
        }

        // Skip direction derived from the last index change; updateMediaSession reports it only
        // while configured but not yet initialised.
        private var playlistChangeState: ArdPlayerMediaSessionImpl.State? = null

        var lastPlaylistIndex: Int? = null
            set(value) {
                // Compares the new index with the previous one: 3 to 4 gives next, 4 to 3
                // previous, 3 to 7 queue item; a null on either side clears the state.
                playlistChangeState = if (value != null && field != null) {
                    when {
                        value - 1 == field -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_NEXT
                        value + 1 == field -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_PREVIOUS
                        else -> ArdPlayerMediaSessionImpl.State.SKIPPING_TO_QUEUE_ITEM
                    }
                } else {
                    null
                }
                field = value
            }

        // Mirrored into the back callback so system back is only intercepted while the page wants
        // it.
        var willHandleBackNav: Boolean = false
            set(value) {
                field = value
                onBackPressedCallback.isEnabled = value
            }

        // function to update the mediaSession with the player state variables

        fun updateMediaSession(isPlayingChanged: Boolean) {
            // Priority is error first, then for an initialised player buffering, at end, playing,
            // paused; a configured but uninitialised player reports its skip direction or
            // buffering, anything else NONE. Example: initialised, playing and buffering together
            // give BUFFERING.
            val state = when {
                isShowingError.value -> ArdPlayerMediaSessionImpl.State.ERROR
                isInitialised.value -> when {
                    isBuffering.value -> ArdPlayerMediaSessionImpl.State.BUFFERING
                    isAtEnd.value -> ArdPlayerMediaSessionImpl.State.STOPPED
                    isPlaying.value -> ArdPlayerMediaSessionImpl.State.PLAYING
                    else -> ArdPlayerMediaSessionImpl.State.PAUSED
                }

                isConfigured.value -> playlistChangeState ?: ArdPlayerMediaSessionImpl.State.BUFFERING
                else -> ArdPlayerMediaSessionImpl.State.NONE
            }

            // Seconds to milliseconds, e.g. 12.5 becomes 12500.
            mediaSession.setDuration((duration.value * 1000).toLong())

            // Position is -1 while in error or not initialised, otherwise currentTime in
            // milliseconds; speed falls back to 1 without a media element, and isPlayingChanged is
            // true only for isPlaying updates.
            mediaSession.setState(
                state,
                if (isShowingError.value ||
                    !isInitialised.value) -1 else {
                    (currentTime.value * 1000).toLong()
                },
                currentMediaElement?.getPlaybackSpeed() ?: 1f,
                isPlayingChanged
            )
        }
    }

    /**
     * Exposes the state flows for view models and compose code; the values are the same ones the
     * getters of this class read.
     */
    inner class ArdPlayerStateFlow : ArdPlayerViewModelInterface {
        private val _isPlaying = state.isPlaying.asStateFlow()
        override val isPlaying: StateFlow<Boolean> = _isPlaying

        private val _isLive = state.isLive.asStateFlow()
        override val isLive: StateFlow<Boolean> = _isLive

        private val _isAudio = state.isAudio.asStateFlow()
        override val isAudio: StateFlow<Boolean> = _isAudio

        private val _currentTime = state.currentTime.asStateFlow()
        override val currentTime: StateFlow<Double> = _currentTime

        private val _duration = state.duration.asStateFlow()
        override val duration: StateFlow<Double> = _duration

        private val _mc = state.mc.asStateFlow()
        override val mc: StateFlow<MediaCollection?> = _mc

        private val _pc = state.pc.asStateFlow()
        override val pc: StateFlow<PlayerConfig?> = _pc

        private val _isConfigured = state.isConfigured
        override val isConfigured: StateFlow<Boolean> = _isConfigured

        private val _isInitialised = state.isInitialised.asStateFlow()
        override val isInitialised: StateFlow<Boolean> = _isInitialised

        private val _isShowingError = state.isShowingError.asStateFlow()
        override val isShowingError: StateFlow<Boolean> = _isShowingError

        private val _isBuffering = state.isBuffering.asStateFlow()
        override val isBuffering: StateFlow<Boolean> = _isBuffering

        private val _isAtEnd = state.isAtEnd.asStateFlow()
        override val isAtEnd: StateFlow<Boolean> = _isAtEnd

        private val _isFullscreen = state.isFullscreen.asStateFlow()
        override val isFullscreen: StateFlow<Boolean> = _isFullscreen

        private val _isCasting = state.isCasting.asStateFlow()
        override val isCasting: StateFlow<Boolean> = _isCasting

        private val _isRemotePlayback = state.isRemotePlayback.asStateFlow()
        override val isRemotePlayback: StateFlow<Boolean> = _isRemotePlayback

        private val _playlist = state.playlist
        override val playlist = _playlist

        private val _lightMode = state.lightMode
        override val lightMode = _lightMode
    }

    /**
     * only call in lifecycle onDestroy to ensure correct cleanup, call [pause] to stop trackable actions while rotating
     */
    override fun destroy() {
        // isDisposing lets instanceDisposed from the page finish destruction; observer removal and
        // session disposal are posted to the main thread, and the session is only disposed if it
        // was ever created.
        isDisposing = true
        uiHandler.post {
            lifecycle.removeObserver(this)
            if (this::mediaSession.isLazyInitialized()) {
                mediaSession.dispose()
            }
        }

        // -- unregister networkCallback in onDestroy
        networkCallback?.let {
            val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            connectivityManager?.unregisterNetworkCallback(it)
            networkCallback = null
        }

        // Ends foreground playback and posts session deactivation before the dispose script is
        // queued.
        stopForeground()

        // Messages already queued are still delivered; later posts are dropped.
        backgroundThread.quitSafely()

        // An initialised player is disposed through the script and the WebView is destroyed later
        // by finishDestroy; an uninitialised one is finished right away.
        if (state.isInitialised.value) {
            Log.v(TAG, "destroy - dispose player")
            // if state is initialized, wait for destroy result - otherwise create job is not done yet
            val waitThread = thread {
                try {
                    // Waits for a running create or reconfigure to release its permit before
                    // disposing.
                    reconfigureLock.acquire()
                } catch (e: InterruptedException) {
                    // interrupted by the destroy timeout
                    finishDestroy()
                    return@thread
                }
                // run "in order" after jsDestroy
                uiHandler.post {
                    Log.v(TAG, "destroy - dispose player => handler runnable")
                    // The script marks the player uninitialised and releases both permits after
                    // the dispose, so a queued reconfigure finds a consistent state.
                    evalJsWithLock(
                        "dispose",
                        """
try {
    disposeInstance();
}catch (e) {
    console.error(e);
}
setTimeout(() => {
    controller.updateStateBool('isInitialised', false);
    controller.unlockRecreateLock('destroy');
    controller.unlockReconfigureLock('destroy');
});
                        """.trimIndent()
                    )
                }
            }
            // If the permit is not freed within 2000 ms, the wait is interrupted and destruction
            // finishes without the script.
            uiHandler.postDelayed(2000) {
                waitThread.interrupt()
            }
        } else finishDestroy()

        // cleanup
        audioCallback?.let {
            audioManager?.unregisterAudioDeviceCallback(it)
        }
        audioCallback = null
        audioManager = null

        // cleanup
        if (hdmiBroadcastReceiver != null)
            // Guarded because the receiver is never created in edit mode.
            context.unregisterReceiver(hdmiBroadcastReceiver)
        hdmiBroadcastReceiver = null

        // cleanup
        audioContentObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        audioContentObserver = null

        // NOTE: Do not destroy webView here, as js needs some time to destroy itself

        playbackView = null

        // Hides any open sheet with an empty completion.
        _bottomSheet?.conceal {}

        // Detaches the WebView from the layout but keeps it alive so the pending dispose script
        // can still run.
        removeAllViews()
    }

    /**
     * Read by the create script; while false, the fullscreen button is hidden after each create.
     */
    private var allowFullscreen: Boolean = false

    /**
     * Remembered so each create script re-applies forced control visibility.
     */
    private var isControlsForcedVisible: Boolean = false

    private fun resetViewHierarchy(isConstructor: Boolean = false) {
        // In constructor mode only the WebView is added; otherwise every child except the WebView
        // is removed and a fresh playback view is created behind it, hidden until
        // applyPlayerConfig shows it. Changes views, so it runs on the main thread.
        Log.v(TAG, "resetVideoView (isConstructor: $isConstructor)")
        // reset onError banner color
        if (isConstructor || !isConfigured) {
            // Once isAudio is reported the background is black for video and transparent for
            // audio; without a config it is reset to transparent here.
            setBackgroundColor(Color.TRANSPARENT)
        }
        // remove everthing except webView
        children.filter { it != webView }.toList().forEach { removeView(it) }
        // create player view
        if (!isConstructor) {
            // ensure cleanup is done!
            recreateLock.acquire()
            // create new playback view
            playbackView = createLocalPlaybackView(context)?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                this.visibility = View.GONE
                // Index 0 keeps it underneath the WebView so the script's controls draw on top.
                addView(this, 0)
                // FIXME: remove specific alignment requirement here, allow some external customization
                layoutParams = FrameLayout.LayoutParams(this.layoutParams).apply {
                    gravity = Gravity.FILL_HORIZONTAL or Gravity.CENTER_VERTICAL
                }
            }

            // Taking and returning the permit around the view creation makes the reset wait, on
            // the calling thread, until a running create or dispose script has released it.
            recreateLock.release()
        }

        if (!webViewAdded) {
            addView(webView)
            webViewAdded = true
        }

        // Subclass hook runs after each reset; views it adds come after the WebView and draw above
        // it.
        finalizeLayout(context)
    }

    /**
     * Creates the native view used for local playback
     */
    protected abstract fun createLocalPlaybackView(context: Context): V?

    /**
     * Add custom viewgroups as children (or hierarchies) after webView and playbackView have been added
     */
    protected open fun finalizeLayout(context: Context) {}


    /**
     * We don't really want to have the player consume keyevents, so pass event to webView
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Back never goes to the WebView here, so activity back handling runs. System keys are
        // forwarded only when isCoreSupportedMediaKey accepts them, and any forwarded key is
        // reported as consumed whatever the WebView did with it.
        Log.d("$TAG[KEYCODE]", "dispatch in player $event")
        if (event != null) {
            // back is never routed to the player
            if (event.keyCode != KeyEvent.KEYCODE_BACK &&
                (event.isCoreSupportedMediaKey() ||
                        !event.isSystem)) {

                // route event to webView
                webView.dispatchKeyEvent(event)
                return true
            }
        }
        // Returning false reports the key as unhandled without passing it to the children.
        return false
    }

    // enables the react native quirks mode of the js player

    fun enableReactNativeQuirksMode() {
        // The params close the console.log call early, so the evaluated text becomes
        // jsPlayer.console.log('enabling react native quirks mode');
        // window.enableReactNativeQuirksMode() inside the usual try; like any command it is
        // buffered until the player is initialised.
        runPlayerCommand("console.log","'enabling react native quirks mode'); window.enableReactNativeQuirksMode(")
    }

    @Suppress("unused")
    private inner class ArdPlayerJavascriptInterface(private val player: AbstractArdPlayer<*>, private val uiHandler: Handler) {

        @JavascriptInterface
        fun setPreventNativeScroll(prevented: Boolean, reason: String) {
            Log.i(TAG, "native scroll disabled: $reason $prevented")
            // Lets the layout controller stop its own gestures while the page handles a drag; the
            // reason string is passed through unchanged.
            player.layoutController?.setLayoutGesturesDisabled(prevented, reason)
        }

        /**
         * Reports width x height from the layout listener in init, converted with pxDpInt; before
         * the first layout it is 0x0.
         */
        @JavascriptInterface
        fun getNativeViewDimensions(): String =
            "${shadowWidth.pxDpInt}x${shadowHeight.pxDpInt}"

        // -- volume emulation for chromecast --
        @JavascriptInterface
        fun getVolume(): Float {
            Log.v(TAG, "getVolume")
            // The delegate's volume wins; without one the system media volume is read.
            return volumeDelegate?.currentMediaVolume ?: audioManager.currentMediaVolume
        }

        @JavascriptInterface
        @Throws(IOException::class)
        fun setVolume(volume: Float) {
            Log.v(TAG, "setVolume $volume")
            // A present delegate takes the volume; otherwise it goes to the audio manager.
            volumeDelegate?.setMediaVolume(volume) ?: audioManager.setMediaVolume(volume)
        }

        @JavascriptInterface
        fun pageLoaded() {
            // mainThread - just to avoid sync problems
            uiHandler.post {
                // Setting this flushes held insets and applies the config; the observer is added
                // only now so timer switching starts with a loaded page.
                webViewReady = true
                lifecycle.addObserver(this@AbstractArdPlayer)
                // add trackingDelegate communication - note: requires webViewReady
                trackingDelegate.registerJavascriptInterfaceAfterPageload(webView)

                // -- dynamic color injection --
                val colors = ArdPlayerColors.forContext(webView.context)
                // Twenty palette entries, ten dark then ten light, each turned into an "r, g, b"
                // string and passed in the order setDynamicColors takes them.
                val darkPrimary = ArdPlayerColors.DarkColorPrimary.getFrom(colors).rgbString()
                val darkPrimaryDark = ArdPlayerColors.DarkColorPrimaryDark.getFrom(colors).rgbString()
                val darkPrimaryLive = ArdPlayerColors.DarkColorPrimaryLive.getFrom(colors).rgbString()
                val darkSecondary = ArdPlayerColors.DarkColorSecondary.getFrom(colors).rgbString()
                val darkTertiary = ArdPlayerColors.DarkColorTertiary.getFrom(colors).rgbString()
                val darkTertiaryDark = ArdPlayerColors.DarkColorTertiaryDark.getFrom(colors).rgbString()
                val darkDark = ArdPlayerColors.DarkColorDark.getFrom(colors).rgbString()
                val darkDarkest = ArdPlayerColors.DarkColorDarkest.getFrom(colors).rgbString()
                val darkLight = ArdPlayerColors.DarkColorLight.getFrom(colors).rgbString()
                val darkLightest = ArdPlayerColors.DarkColorLightest.getFrom(colors).rgbString()
                val lightPrimary = ArdPlayerColors.LightColorPrimary.getFrom(colors).rgbString()
                val lightPrimaryDark = ArdPlayerColors.LightColorPrimaryDark.getFrom(colors).rgbString()
                val lightPrimaryLive = ArdPlayerColors.LightColorPrimaryLive.getFrom(colors).rgbString()
                val lightSecondary = ArdPlayerColors.LightColorSecondary.getFrom(colors).rgbString()
                val lightTertiary = ArdPlayerColors.LightColorTertiary.getFrom(colors).rgbString()
                val lightTertiaryDark = ArdPlayerColors.LightColorTertiaryDark.getFrom(colors).rgbString()
                val lightDark = ArdPlayerColors.LightColorDark.getFrom(colors).rgbString()
                val lightDarkest = ArdPlayerColors.LightColorDarkest.getFrom(colors).rgbString()
                val lightLight = ArdPlayerColors.LightColorLight.getFrom(colors).rgbString()
                val lightLightest = ArdPlayerColors.LightColorLightest.getFrom(colors).rgbString()
                webView.evaluateJavascript("""
                        ardplayer.debug(false);
                        setDynamicColors(
                            "$darkPrimary",
                            "$darkPrimaryDark",
                            "$darkPrimaryLive",
                            "$darkSecondary",
                            "$darkTertiary",
                            "$darkTertiaryDark",
                            "$darkDark",
                            "$darkDarkest",
                            "$darkLight",
                            "$darkLightest",
                            
                            "$lightPrimary",
                            "$lightPrimaryDark",
                            "$lightPrimaryLive",
                            "$lightSecondary",
                            "$lightTertiary",
                            "$lightTertiaryDark",
                            "$lightDark",
                            "$lightDarkest",
                            "$lightLight",
                            "$lightLightest"
                        )
                    """.trimIndent()) {
                    Log.v(TAG, "debug / color injection done")
                }
            }
        }

        /**
         * Drops alpha, e.g. 0xFF3366CC gives "51, 102, 204".
         */
        private fun Int.rgbString() = "${Color.red(this)}, ${Color.green(this)}, ${Color.blue(this)}"

        @JavascriptInterface
        fun instanceDisposed() {
            // Ignored unless destroy has started, so an ordinary dispose during reconfigure keeps
            // the WebView alive.
            if (isDisposing) {
                finishDestroy()
            }
        }

        // region Locking and custom video view
        @JavascriptInterface
        fun unlockRecreateLock(tag: String) {
            Log.d(TAG, "release recreate lock ($tag) from ${Thread.currentThread().id}: ${Thread.currentThread().name}")
            // Semaphore.release adds a permit even when none is held, so each call here must pair
            // with one native acquire.
            recreateLock.release()
        }

        @JavascriptInterface
        fun unlockReconfigureLock(tag: String) {
            Log.d(TAG, "release dispose lock ($tag) from ${Thread.currentThread().id}: ${Thread.currentThread().name}")
            // Called from the create, dispose and destroy scripts once their work is done, letting
            // the next reconfigure or the destroy wait proceed.
            reconfigureLock.release()
        }

        @JavascriptInterface
        fun getPlatformKey() = "android"

        @JavascriptInterface
        @Throws(InterruptedException::class)
        fun getVideoView(controller: String): ArdPlayerMediaElement<*>? {
            // create the media element for the requesting controller
            val reference = createMediaElement(controller)?.getWeakDelegatingReference()
            // keep a hard reference so the weak reference is not collected before it is passed to js
            weakInstanceHardReference = reference
            return reference
        }

        /**
         * Overwritten by each getVideoView call, so only the latest element is pinned.
         */
        private var weakInstanceHardReference: ArdPlayerMediaElement<*>? = null
        // endregion

        @JavascriptInterface
        fun onSettingsChanged(mediaType: String, data: String) {
            try {
                // Any media type other than "video" is treated as audio; decoding or handler
                // errors are logged and swallowed.
                playerSettingsHandler?.run {
                    val type = if (mediaType == "video") MediaType.VIDEO else MediaType.AUDIO
                    val storage = format.decodeFromString(SettingsStorage.serializer(), data)
                    this.onSettingsChanged(type, storage)
                }
            } catch (e: Exception) {
                Log.e(TAG,"could not notify changed settings: $mediaType $data", e)
            }
        }

        private fun <T> decodeSafely(deserializer: DeserializationStrategy<T>, payload: String): T? = try {
            // Catches every Throwable, so a malformed payload makes the caller skip the event
            // instead of aborting the whole handler.
            format.decodeFromString(deserializer, payload)
        } catch (e: Throwable) {
            Log.e("[JSON]", "decoding failed, returning null", e)
            null
        }

        @JavascriptInterface
        // load / handle native extensions / events
        fun emitEvent(type: String, payload: String) {
            // resolve the callback handler before switching threads
            playerCallbackHandler
            // All event handling runs on the background thread in arrival order; exceptions are
            // logged by the outer catch.
            backgroundHandler.post {
                try {

                    when (type) {
                        "BSNative.BTM.reveal" -> {
                            Log.v("$TAG[BSNative]", "reveal")
                            // getBottomSheet may create the sheet through the context handler;
                            // with no sheet the reveal is skipped and the page gets no revealed
                            // event.
                            getBottomSheet()?.reveal {
                                Log.v("$TAG[BSNative]", "reveal done")
                                sendPlayerEvent("{type: 'BSNative.DisplayList.revealed'}")
                            }
                        }
                        "BSNative.BTM.conceal" -> {
                            Log.v("$TAG[BSNative]", "conceal")
                            getBottomSheet()?.conceal {
                                Log.v("$TAG[BSNative]", "conceal done")
                                sendPlayerEvent("{type: 'BSNative.DisplayList.concealed'}")
                            }
                        }
                        "BSNative.setList" -> {
                            try {
                                Log.v("$TAG[BSNative]", "setList $payload")
                                val displayList = DisplayList.decodeFromString(payload, player)
                                // setList may have side-effects (e.g. force audioOnly mode if display list has image array / card)
                                if (displayList != null) {
                                    getBottomSheet()?.setDisplayList(displayList)
                                }
                            } catch (e: Throwable) {
                                Log.e(TAG, "could not render BottomSheet.displayList", e)
                            }
                        }
                        "BSNative.updateNode" -> {
                            try {
                                Log.v("$TAG[BSNative]", "updateNode $payload")
                                val update = DisplayNodeUpdate.decodeFromString(payload)
                                if (update != null) {
                                    getBottomSheet()?.applyUpdate(update)
                                }
                            } catch (e: Throwable) {
                                Log.e(TAG, "could not render BottomSheet.displayList", e)
                            }
                        }

                        // called by bottom sheet / context menu
                        "Playlist.itemSelected" -> {

                            // Payloads that do not decode are dropped without notifying the
                            // playlist handler.
                            val selected = decodeSafely(Playlist.ItemSelected.serializer(), payload)
                            if (selected != null) {
                                playerPlaylistHandler?.onPlaylistItemSelected(selected.item, selected.index, selected.autoplay, selected.afterDivider)
                            }
                        }

                        "NativePip.pipStateRequest" -> {
                            // A missing or non-boolean active field counts as false.
                            val active = Json.parseToJsonElement(payload).jsonObject["active"]?.jsonPrimitive?.booleanOrNull ?: false
                            Log.v("$TAG[PiP]", "state requested - active: $active")
                            playerContextHandler?.pipHandler?.handlePiPRequest(active)
                        }

                        "Playlist.updated" -> {
                            val update = decodeSafely(Playlist.Update.serializer(), payload)
                            if (update != null) {
                                // The current playlist's moreOfTitle is carried into the update; a
                                // null result leaves the playlist unchanged.
                                val updatedPlaylist = update.toPlaylist(playlist?.moreOfTitle)
                                if (updatedPlaylist != null) {
                                    this@AbstractArdPlayer.playlist = updatedPlaylist
                                    playerPlaylistHandler?.onPlaylistChanged(updatedPlaylist)
                                }
                            }
                        }

                        "Playlist.currentIndexChanged" -> {
                            val currentIndex = Json.parseToJsonElement(payload)
                                .jsonObject["currentIndex"]?.jsonPrimitive?.intOrNull

                            if (currentIndex != null) {
                                // Copies the playlist with the new index and sets coreMutex on the
                                // copy; with no playlist it stays null, while the handler is still
                                // told the index.
                                playlist = playlist?.copy(currentIndex = currentIndex)?.apply { this.coreMutex = true }
                                playerPlaylistHandler?.onPlaylistCurrentIndexChanged(currentIndex)
                                // Setting this last derives the skip direction from the previous
                                // index, reported to the media session while the next item loads.
                                state.lastPlaylistIndex = currentIndex
                            }

                        }

                        "MultiStream.select" -> {
                            // Missing keys become empty strings except endTime, which stays null;
                            // values that are not strings make decoding throw, caught by the outer
                            // handler.
                            val data = Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), payload)
                            playerContentCallbackHandler?.onMultiStreamSelected(
                                data["id"] ?: "",
                                data["title"] ?: "",
                                data["image"] ?: "",
                                data["startTime"] ?: "",
                                data["endTime"]
                            )
                        }

                        "VariantSelector.select" -> {
                            val data = Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), payload)
                            // Missing id or title become empty strings; payload is passed on as
                            // null when absent.
                            playerContentCallbackHandler?.onVariantSelected(
                                data["id"] ?: "",
                                data["title"] ?: "",
                                data["payload"]
                            )
                        }

                        "super_fullscreen_activation" -> {
                            // Fullscreen requests from the page are handed to the context handler,
                            // which decides how to show them.
                            playerContextHandler?.onFullscreenChange(true)
                        }

                        "super_fullscreen_deactivation" -> {
                            playerContextHandler?.onFullscreenChange(false)
                        }

                        "AddonRecommendations.EVENT_TEASER_SELECT" -> {
                            // Defaults are index -1, empty id, timer false and empty payload; the
                            // payload object is passed on as JSON text.
                            val data = Json.parseToJsonElement(payload).jsonObject
                            playerContentCallbackHandler?.onRecommendationSelected(
                                data["index"]?.jsonPrimitive?.intOrNull ?: -1,
                                data["id"]?.jsonPrimitive?.contentOrNull ?: "",
                                data["timer"]?.jsonPrimitive?.booleanOrNull ?: false,
                                data["payload"]?.jsonObject?.toString() ?: ""
                            )
                        }

                        "AddonRecommendations.SHOW_NATIVE_UI" -> {
                            val payloadObj = Json.parseToJsonElement(payload).jsonObject
                            playerContextHandler?.recommendationHandler?.showRecommendations(
                                if (payloadObj["reason"]?.jsonPrimitive?.content == "user") {
                                    NativeRecommendationReason.USER_INTERACTION
                                } else {
                                    NativeRecommendationReason.CLIP_ENDED
                                },
                                payloadObj["useTimer"]?.jsonPrimitive?.booleanOrNull ?: false
                            )
                        }

                        "AddonNativeSharing.share" -> {
                            val data = Json.decodeFromString(
                                MapSerializer(String.serializer(), String.serializer()),
                                payload
                            )

                            // pass event through to eventHandler, use default share dialogue if eventHandler is not set or doesn't implement sharing
                            if (playerContentCallbackHandler?.onShare(
                                    data["link"] ?: "",
                                    data["title"] ?: "",
                                    data["subject"] ?: "",
                                    data["body"] ?: "",
                                    data["preview"] ?: ""
                                ) != true) {
                                defaultShareDialog(
                                    data["link"] ?: "",
                                    data["title"] ?: "",
                                    data["subject"] ?: "",
                                    data["body"] ?: ""
                                )
                            }
                        }

                        "DynamicMenu.itemClicked" -> {
                            // A missing id becomes a placeholder that matches no regular entry, so
                            // no callback runs.
                            val uuid = Json.parseToJsonElement(payload).jsonObject["id"]?.jsonPrimitive?.contentOrNull ?: "invalid-uuid"
                            Log.e("DynamicMenu", "clicked id $uuid")
                            // just match id and call callback
                            audioContextMenu?.entries?.firstOrNull { it.id == uuid }?.apply {
                                this.callback?.invoke()
                            }
                        }

                        // expand the player when the mini player is pressed
                        "Player.MINI_PLAYER_PRESSED" -> {
                            // Layout changes are posted because this block runs on the background
                            // thread.
                            uiHandler.post {
                                layoutController?.setLayoutState(ArdPlayerLayoutState.EXPANDED)
                            }
                        }

                        // collapse the player
                        "Player.MINIMIZE_BUTTON_PRESSED" -> {
                            uiHandler.post {
                                layoutController?.setLayoutState(ArdPlayerLayoutState.COLLAPSED)
                            }
                        }

                        "Player.REQUEST_STICKY_SHEET_STATE" -> {
                            uiHandler.post {
                                // Unknown or missing states are only logged.
                                val state = Json.parseToJsonElement(payload).jsonObject["state"]?.jsonPrimitive?.contentOrNull
                                when(state) {
                                    "expanded" -> layoutController?.setLayoutState(ArdPlayerLayoutState.EXPANDED)
                                    "collapsed" -> layoutController?.setLayoutState(ArdPlayerLayoutState.COLLAPSED)
                                    "hidden" -> layoutController?.setLayoutState(ArdPlayerLayoutState.HIDDEN)
                                    else -> Log.i(TAG, "requested unknown sticky sheet state '$state'")
                                }
                            }
                        }

                        "Player.RELOAD_CONFIG" -> {
                            Log.e(TAG, payload)
                            // An unparsable payload counts as not playing at position 0.
                            val prevState = try {
                                Json.parseToJsonElement(payload)
                            } catch (t: Throwable) {
                                null
                            }
                            val playing = prevState?.jsonObject?.get("playing")?.jsonPrimitive?.booleanOrNull?: false
                            val position = prevState?.jsonObject?.get("position")?.jsonPrimitive?.doubleOrNull?: 0.0

                            // When configured and ready, applyPlayerConfig clears isInitialised
                            // before returning, so the seek below is buffered and runs once the
                            // new player reports initialised. Example: {playing: true, position:
                            // 42.5} leads to seekToAndPlay(42.5).
                            applyPlayerConfig()
                            if (playing) {
                                seekToAndPlay(position)

                            } else {
                                seekTo(position)
                            }
                        }

                        "Player.EPG_DATA_CHANGED" -> {
                            val epgData = decodeSafely(EPGData.serializer(), payload)
                            // A payload that fails to decode clears the session's EPG data and is
                            // reported to the handler as null.
                            mediaSession.epgData = epgData

                            playerCallbackHandler?.onEpgDataChange(epgData)
                        }

                        "Player.RECONFIGURE" -> {
                            // EPG data from the previous content is dropped on reconfigure.
                            mediaSession.epgData = null
                        }

                        else -> {
                            // Interceptors are asked in insertion order; the first one returning
                            // true stops both the search and the default handling.
                            if (eventInterceptor.firstOrNull { interceptor ->
                                    interceptor?.interceptEvent(type, payload) == true
                                } != null) {
                                // do not execute further handlers if event was intercepted inside an interceptor returning 'true'!
                                return@post
                            }

                            // main event callback
                            val event = ArdPlayerEvent.mapEvent(type, if (payload.isBlank() || payload == "{}") null else payload)
                            // Blank or "{}" payloads are mapped to a null payload before the
                            // subclass and the callback handler see the event.
                            handleJsPlayerEvent(event)
                            playerCallbackHandler?.onEvent(event)

                            // error callback
                            val errorPayload = event.payload
                            // Only error events whose payload decodes as ARDPlayerErrorEvent reach
                            // onError.
                            if (event.type == ArdPlayerEvents.ERROR && errorPayload != null) {
                                try {
                                    val actualError = format.decodeFromString(ARDPlayerErrorEvent.serializer(), errorPayload)
                                    playerCallbackHandler?.onError(actualError)
                                } catch (t: Error) {
                                    // unknown errors do not trigger onError
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "Error while handling player event", t)
                }
            }
        }

        /**
         * Writes one flag reported by the page, then posts a media session update and an
         * onStateChange callback for the key to the background thread, unknown keys included.
         */
        @JavascriptInterface
        fun updateStateBool(key: String, value: Boolean) {
            // any uiHandler interaction needs to be wrapped in this post-call
            when(key) {
                "isShowingError" -> state.isShowingError.value = value
                "isInitialised" -> {
                    state.isInitialised.value = value
                    if (state.isInitialised.value) {
                        // The buffer is replayed on the main thread in call order and dropped
                        // here, so commands issued from now on run directly.
                        commandBuffer?.let { commands ->
                            uiHandler.post {
                                Log.v(TAG, "running command buffer $commands")
                                for (command in commands) {
                                    runPlayerCommand(command.first, command.second)
                                }
                            }
                        }
                        commandBuffer = null
                    }

                    // trigger layout update - this needs to be sequential to ensure message order!
                    layoutController?.let { controller ->
                        uiHandler.post {
                            // Reported unavailable only while neither initialised nor configured;
                            // isConfigured is read when the post runs.
                            controller.setPlayerUnavailable(!value && !isConfigured)
                        }
                    }
                }
                "isFullscreen" -> state.isFullscreen.value = value
                "isRemotePlayback" -> state.isRemotePlayback.value = value
                "isPlaying" -> {
                    state.isPlaying.value = value
                }
                "isLive" -> {
                    state.isLive.value = value
                }
                "isAudio" -> {
                    state.isAudio.value = value
                    // Video gets a black backdrop and a visible playback view; audio gets a
                    // transparent backdrop with the view invisible.
                    uiHandler.post {
                        // transparent background for audio, black for video
                        setBackgroundColor(if(value) Color.TRANSPARENT else Color.BLACK)
                        // hide the playback view for audio
                        playbackView?.visibility = if (value) View.INVISIBLE else View.VISIBLE
                    }
                }
                "willHandleBackNav" -> {
                    state.willHandleBackNav = value
                }
                "isBuffering" -> {
                    state.isBuffering.value = value
                }
                "isAtEnd" -> {
                    // Leaving the end state, e.g. replaying after the stream ended, re-activates
                    // the media session.
                    if (state.isAtEnd.value && !value) {
                        uiHandler.post {
                            mediaSession.activate(true)
                        }
                    }
                    state.isAtEnd.value = value
                }
                else -> Log.e(TAG, "unknown boolean state variable updated: $key")
            }
            // isPlayingChanged is true only for the isPlaying key.
            backgroundHandler.post {
                state.updateMediaSession(key == "isPlaying")
                playerCallbackHandler?.onStateChange(key)
            }
        }

        @JavascriptInterface
        fun updateStateDouble(key: String, value: Double) {
            // Unknown keys are logged but still trigger the session update and callback below.
            when (key) {
                "currentTime" -> {
                    state.currentTime.value = value
                }
                "duration" -> {
                    state.duration.value = value
                }
                else -> Log.e(TAG, "unknown double state variable updated: $key")
            }
            backgroundHandler.post {
                state.updateMediaSession(false)
                playerCallbackHandler?.onStateChange(key)
            }
        }
    }

    override fun requestViewFocus() {
        Log.d("$TAG[FOCUS]", "requestFocus")
        webView.requestFocus()
    }

    private fun defaultShareDialog(link: String, title: String, subject: String, body: String) {
        // The link is placed in front of a body that lacks it, and a blank body becomes just the
        // link. Example: link "L", body "Watch this" gives "L\nWatch this"; body "see L" stays as
        // it is.
        Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // ensure link is set
            val bodyText = body.let {
                if (it.isNotBlank()) {
                    if (it.contains(link)) it
                    else "$link\n$it"
                } else {
                    link
                }
            }
            putExtra(Intent.EXTRA_TEXT, bodyText)
            if (subject.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
            // target title, fallback to subject, fallback to nothing
            val titleText = if (title.isNotBlank()) title else subject
            if (titleText.isNotBlank()) putExtra(Intent.EXTRA_TITLE, titleText)
        }.also {
            // Without an activity context nothing opens; the chooser gets no title of its own.
            activityContext?.startActivity(Intent.createChooser(it, null))
        }
    }

    /**
     * isDisposing is set in destroy; isDisposed keeps finishDestroy from running twice when more
     * than one path reaches it.
     */
    private var isDisposing = false
    private var isDisposed = false
    internal fun finishDestroy() {
        // isDisposed is set first, so the remaining cleanup runs only once
        Log.v(TAG, "finishDestroy - ${isDisposed.not()}")
        if (!isDisposed) {
            isDisposed = true
            uiHandler.post {
                finishDestroyCommunication()
                // The subclass releases its channels before the WebView goes away.
                webView.destroy()
            }
            // Unlike quitSafely in destroy, this discards background messages still queued.
            backgroundThread.quit()
        }
    }

    /**
     * Called before WebView instance is destroyed to dispose additional custom communication
     *
     * WARNING: Only call this via finishDestroy
     */
    abstract fun finishDestroyCommunication()

    /**
     * Handles events emitted by the js player that were not handled natively
     */
    protected abstract fun handleJsPlayerEvent(event: ArdPlayerEvent)

    /**
     * Evals js-magic to wait for (dispose OR rebuild)-lock availability to trigger further js-code by thread unlock in
     * order to keep WebView change events synchronous.
     */
    private fun evalJsWithLock(tag: String, js: String) {
        // A new thread waits for the recreate permit, then posts the script; the permit is not
        // released here, so every script passed in must call unlockRecreateLock or the next one
        // waits for ever.
        thread(start = true) {
            Log.v(TAG, "aquire js lock ($tag) for ${Thread.currentThread().id}: ${Thread.currentThread().name}")
            recreateLock.acquire()
            Log.v(TAG, "js lock aquired ($tag) for ${Thread.currentThread().id}")
            uiHandler.post {
                webView.evaluateJavascript(js) {
                    Log.v(TAG, "js injection done ($tag) for ${Thread.currentThread().id}")
                }
            }
            Log.v(TAG, "js injection performed ($tag) for ${Thread.currentThread().id}")
        }
    }

    /**
     * Runs on each config change and page load; hides the sheet, notifies service and router, then
     * builds or reconfigures the script player, or disposes it when the config became incomplete.
     * Each branch works on a new thread that holds reconfigureLock until the script releases it.
     */
    internal fun applyPlayerConfig() {
        // webView is required to be ready (eval fails otherwise), config is applied again once the page has loaded
        if (!webViewReady) {
            Log.v(TAG, "webview not ready - not applying config yet")
            return
        }
        _bottomSheet?.conceal {}
        Log.d(TAG,"applying changed config, complete? ${isConfigured}")
        onPlayerConfigChanged()
        if (isConfigured) {
            // The value from before the reset, which the check inside the posted block below reads.
            val isInitialised = state.isInitialised.value
            // reset flag here, isInitialised is set to true again as last create step
            state.isInitialised.value = false

            // Waiting happens off the caller's thread; the view and script work is posted once the
            // previous create or dispose has released the permit.
            thread {
                reconfigureLock.acquire()
                uiHandler.post {
                    // playback view is not / can not be recreated, if player is not initialized
                    if (isInitialised || playbackView == null) {
                        // create fresh view hierarchy - as this will be handled async by player
                        resetViewHierarchy(false)
                    }
                    // Shown here because resetViewHierarchy leaves a new playback view GONE.
                    playbackView?.visibility = View.VISIBLE
                    Log.v(TAG, "set config - create player (fullscreen support: $allowFullscreen)")

                    // init javascript code
                    // determine whether nativeSheet should be used for audio playback
                    val isSheetLayout = layoutController != null
                    val tv = isTV
                    val allowPip = playerContextHandler?.pipHandler != null
                    val useRecommendationDelegate = playerContextHandler?.recommendationHandler != null
                    // pc and mc are serialised to JSON and pasted into the script as literals;
                    // null becomes null.
                    val currentPlayerConfig = Json.encodeToString(PlayerConfig.serializer().nullable, pc)
                    val currentMediaCollection = Json.encodeToString(MediaCollection.serializer().nullable, mc)
                    val shouldHideFullscreenOverride = !(this.allowFullscreen)
                    val setForceControlsVisible = isControlsForcedVisible
                    // True only when the menu has at least one entry.
                    val setAudioContextMenu = audioContextMenu?.entries?.size?.let { it > 0 } ?: false
                    // The script reuses a working player through setConfig or builds a new one
                    // whose listeners forward every event to emitEvent and state to the update
                    // methods. Its setTimeout step releases both permits and reports isInitialised
                    // last, which replays buffered commands.
                    evalJsWithLock(
                        "create",
                        """
                    try {
                        ardplayer.Environment.setEmbeddedConfig({ android: {
                            baseUrl: './', allowAutoplay: true, isEmbedded: true,
                            sheetLayout: $isSheetLayout,
                            isTV: $tv,
                            allowPiP: $allowPip,
                            useRecommendationDelegate: $useRecommendationDelegate,
                            versionInfo: 'ExoPlayer:1.4.1'
                        } });
                        
                        const pc = $currentPlayerConfig;
                        const mc = $currentMediaCollection;

                        if (
                            jsPlayer !== null && jsPlayer.viewCtrl !== null &&
                             jsPlayer.errorCtrl &&
                             // no error or error-aware viewController
                             (!jsPlayer.errorCtrl.criticalError || jsPlayer.viewCtrl !== null)
                        ) {
                            jsPlayer.setConfig(pc, mc);
                        } else {
                            disposeInstance();
                            prepareStage();
                            jsPlayer = new ardplayer.Player(document.querySelector('stage'), pc, mc);
                            jsPlayer.addEventListener('*', (e) => {
                                try {
                                    controller.emitEvent(e.type, Object.keys(e).length > 1 ? JSON.stringify(e) : '');
                                } catch (error) {
                                    controller.emitEvent(e.type, 'error: ' + error.message);
                                }
                            });
                            jsPlayer.addEventListener('Player.CONFIG_READY', () => {
                                controller.updateStateBool('isShowingError', false);
                                controller.updateStateBool('isLive', jsPlayer.isLive);
                                controller.updateStateBool('isAudio', jsPlayer.isAudio);
                            });
                            jsPlayer.addEventListener('Player.EVENT_STATUS_CHANGE', (e) => {
                                controller.updateStateBool('isPlaying', e.status==='play');
                                controller.updateStateBool('isAtEnd', e.status==='stop');
                            });
                            jsPlayer.addEventListener('Player.EVENT_END_STREAM', () => {
                                controller.updateStateBool('isPlaying', false);
                                controller.updateStateBool('isAtEnd', true);
                            });
                            jsPlayer.addEventListener('Player.EVENT_STOP_STREAM', () => {
                                controller.updateStateBool('isPlaying', false);
                            });
                            jsPlayer.addEventListener('Player.EVENT_BUFFERING', (e) => {
                                controller.updateStateBool('isBuffering', e.isBuffering);
                            });
                            jsPlayer.addEventListener('Player.TOGGLE_FULLSCREEN', (e) => {
                                controller.updateStateBool('isFullscreen', e.fullscreen);
                            });
                            jsPlayer.addEventListener('Player.REMOTE_PLAYBACK_CHANGED', (e) => {
                                controller.updateStateBool('isRemotePlayback', e.isRemote);
                            });
                            jsPlayer.addEventListener('Player.EVENT_UPDATE_STREAM_DURATION', (e) => {
                                controller.updateStateDouble('duration', e.duration);
                            });
                            jsPlayer.addEventListener('Player.EVENT_UPDATE_STREAM_TIME', (e) => {
                                controller.updateStateDouble('currentTime', e.currentTime);
                            });
                            jsPlayer.addEventListener('Player.EVENT_ERROR', (e) => {
                                if (e.isCritical === true) {
                                    controller.updateStateBool('isShowingError', true);
                                }
                            });
                        }
                    } catch (e) {
                        console.error(e);
                    }
                    // unlock recreate semaphore after create is _definitely_ done
                    setTimeout(() => {
                        if (${tv}) {
                            jsPlayer.getTarget().classList.add('ardplayer-show-focus-outlines')
                        }
                        if (${shouldHideFullscreenOverride}) {
                            jsPlayer.setForceButtonHiddenInternal('FullscreenButton', true)
                        }
                        if (${setForceControlsVisible}) {
                            jsPlayer.setForceControlsVisible(true)
                        }
                        if (${setAudioContextMenu}) {
                            jsPlayer.sendEvent(${audioContextMenu.encodeEvent()})
                        }
                        updateNativeSheetInfo();
                        try {
                            // focus on play button
                            jsPlayer.viewCtrl.focusPlayButton()
                        } catch (ignored) {}
                        // update app
                        controller.unlockRecreateLock('create');
                        controller.unlockReconfigureLock('create');
                        controller.updateStateBool('isInitialised', true);
                    });
                     """.trimIndent()
                    )
                }
            }
        } else {
            // Nothing to dispose if the player never finished creating.
            if (state.isInitialised.value) {
                Log.v(TAG, "unset config - dispose player")
                state.isInitialised.value = false
                thread {
                    reconfigureLock.acquire()
                    uiHandler.post {
                        Log.v(TAG, "unset config - dispose player => handler runnable")
                        // cleanup view hierarchy, to avoid zombie-surfaceviews during dispose
                        resetViewHierarchy()
                        // This dispose script releases both permits but does not touch
                        // isInitialised, which was already cleared above.
                        evalJsWithLock(
                            "dispose",
                            """
try {
    disposeInstance();
}catch (e) {
    console.error(e);
}
// unlock recreate semaphore after dispose is _definitely_ done
setTimeout(() => {
    controller.unlockRecreateLock('dispose');
    controller.unlockReconfigureLock('dispose');
});
                                """.trimIndent()
                        )
                    }
                }
            }
        }
    }

    /**
     * Evaluated at once without buffering; the jsPlayer check and the try skip it while no script
     * player exists.
     */
    private fun togglePlayerCSSClass(cssClass: String, active: Boolean) {
        webView.evaluateJavascript(
            "\n                try {\n                    if(jsPlayer != null) {\n                        jsPlayer.getTarget().classList.toggle('$cssClass', $active)\n                    }\n                } catch (e) {\n                    console.error(e);\n                }\n            ",
            null
        )
    }

    fun setAllowFullscreen(allow: Boolean) {
        // While not initialised, the stored flag is applied by the next create script instead.
        if (allowFullscreen != allow) {
            allowFullscreen = allow

            if (isInitialised) {
                setForceButtonHidden("FullscreenButton", !allowFullscreen)
            }
        }
    }

    /**
     * Set control visibility locked to a state
     */
    override fun setForceControlsVisible(force: Boolean) {
        // Stored so a later create script re-applies it.
        isControlsForcedVisible = force
        runPlayerCommand("setForceControlsVisible", force.toString())
    }

    override fun onSlide(slideOffset: Float) {
        // The offset is scaled by 100, e.g. 0.25 sends setNativeSheetProgress(25.0).
        webView.evaluateJavascript("setNativeSheetProgress(${slideOffset * 100})") {

        }
    }

    /**
     * utility for calling player commands, buffers commands until [state.isInitialized] has become true, so this method
     * is safe to call BEFORE player initialization!
     */
    internal fun runPlayerCommand(command: String, params: String = "") {
        // Needs both a ready page and an initialised player, else the call is buffered. It is
        // pasted as jsPlayer.command(params), so params must already be valid script, e.g.
        // setForceButtonHidden yields jsPlayer.setForceButtonHidden("FullscreenButton", true).
        // Direct calls reach the WebView, so call it on the main thread.
        if (!webViewReady || !state.isInitialised.value) {
            if (commandBuffer != null) {
                commandBuffer?.add(command to params)
            } else {
                commandBuffer = mutableListOf(command to params)
            }
            Log.v(
                TAG,
                "${if (webViewReady) "not yet initialised" else "webview not ready"}, buffered player command $command($params) -> $commandBuffer")
        } else {
            webView.evaluateJavascript(
                "try { if (jsPlayer) jsPlayer.$command($params) } catch (e) { console.error(\"runPlayerCommand $command\", e)}",
                null
            )
        }
    }

    /**
     * utilized (through player event handlers) to route incoming player events back to the player while in background
     * (ensuring execution on uiHandler)
     */
    internal fun sendPlayerEvent(eventPayload: String) {
        Log.v("$TAG[SendEvent]", eventPayload)
        // Posting moves calls from bridge and background threads onto the main thread before the
        // command runs or is buffered.
        uiHandler.post {
            runPlayerCommand("sendEvent", eventPayload)
        }
    }

    /**
     * send event within interface - interface of [EventInterceptor] classes
     */
    override fun sendEvent(event: ExternalArdPlayerEvent) {
        sendPlayerEvent(event.encode())
    }

    /**
     * send event within interface - interface of [EventInterceptor] classes
     */
    internal fun sendEvent(event: InternalArdPlayerEvent) {
        sendPlayerEvent(event.encode())
    }

    /**
     * used to sync media element events with js player
     */
    protected fun dispatchVideoEvent(event: String, payload: String?) {
        // event is inserted unquoted, so callers pass a script expression; a null payload becomes
        // null. Events before the page is ready are dropped, not buffered.
        Log.d(TAG, "injecting event $event -> $payload")
        if (webViewReady) {
            webView.evaluateJavascript("""try {
                    window.jsController.videoEventDispatcher($event, ${payload ?: "null"})
                } catch (e) {
                    window.console.error("inject event $event", e)
                }""".trimIndent(), null)
        }
    }

    // region API methods
    internal val isShowingError: Boolean
        get() = state.isShowingError.value

    /**
     * True once both pc and mc are non-null, as derived in ArdPlayerMutableStateFlow.
     */
    override val isConfigured: Boolean
        get() = state.isConfigured.value

    override val isInitialised: Boolean
        get() = state.isInitialised.value

    override val isPlaying: Boolean
        get() = state.isPlaying.value

    override val isAtEnd: Boolean
        get() = state.isAtEnd.value

    override val isBuffering: Boolean
        get() = state.isBuffering.value

    override val isAudio: Boolean
        get() = state.isAudio.value

    override val isFullscreen: Boolean
        get() = state.isFullscreen.value

    override val isRemotePlayback: Boolean
        get() = state.isRemotePlayback.value


    override val currentTime: Double
        get() = state.currentTime.value

    override val duration: Double
        get() = state.duration.value

    /**
     * Writes go through the playlist flow that collectPlaylist observes.
     */
    override var playlist: Playlist?
        set(value) { state.playlist.value = value }
        get() = state.playlist.value

    /**
     * Changes reach the page through the lightMode collector.
     */
    override var lightMode: Boolean
        set(value) { state.lightMode.value = value }
        get() = state.lightMode.value

    /**
     * Normally written by the page via updateStateBool.
     */
    override var isLive: Boolean
        get() = state.isLive.value
        internal set(value) { state.isLive.value = value }

    override var isCasting: Boolean
        get() = state.isCasting.value
        internal set(value) { state.isCasting.value = value }

    override fun updateSettings(forMediaType: MediaType, data: SettingsStorage) {
        // Dropped rather than buffered before the page is ready; the media type is encoded as a
        // JSON string literal.
        if (webViewReady) {
            uiHandler.post {
                webView.evaluateJavascript("try { ardplayer.SettingsStorageSync.updateSettings('${format.encodeToString(MediaType.serializer(), forMediaType)}', ${format.encodeToString(
                    SettingsStorage.serializer(), data)}) } catch (e) { console.error(\"updateSettings\", e)}", null)
            }
        }
    }

    override fun play() {
        runPlayerCommand("play")
    }

    override fun pause() {
        runPlayerCommand("pause")
    }

    /**
     * Stop playback without releasing player
     */
    override fun stop() {
        // Unlike pause, this also ends foreground mode and deactivates the media session.
        runPlayerCommand("stop")
        stopForeground()
    }

    override fun resume() {
        runPlayerCommand("resume")
    }

    override fun setFullscreen(fullscreen: Boolean) {
        runPlayerCommand("setFullscreen", fullscreen.toString())
    }

    override fun setIsPip(pipActive: Boolean) {
        runPlayerCommand("setIsPip", pipActive.toString())
    }


    override fun showControls() {
        // The command path reaches into the view controller, yielding jsPlayer.viewCtrl.setOver().
        runPlayerCommand("viewCtrl.setOver")
    }

    override fun hideControls() {
        runPlayerCommand("viewCtrl.setOut")
    }

    /**
     * Reduce the UI to the required minimum
     */
    override fun setForceUIHidden(flag: Boolean) {
        runPlayerCommand("setForceUIHidden", flag.toString())
    }

    /**
     * Hide a button by its id
     */
    override fun setForceButtonHidden(buttonId: String, flag: Boolean) {
        // The button id is quoted as a JS string and the flag follows as a boolean literal.
        runPlayerCommand("setForceButtonHidden", "\"$buttonId\", $flag")
    }

    override fun setPlaybackRate(rate: PlaybackRate) {
        runPlayerCommand("setPlaybackRate", rate.rate.toString())
    }

    override fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval) {
        // Both intervals are sent in one call, forward first.
        runPlayerCommand("setSeekIntervals", "${forward.interval}, ${backward.interval}")
    }

    override fun seekTo(second: Double) {
        runPlayerCommand("seekTo", second.toString())
    }

    override fun seekToAndPlay(second: Double) {
        runPlayerCommand("seekToAndPlay", second.toString())
    }

    override fun seekToLive() {
        runPlayerCommand("seekToLive")
    }

    /**
     * Set playbackRate value
     */
    internal fun setPlaybackRate(rate: Double) = runPlayerCommand("setPlaybackRate", rate.toString())
    // endregion

    /**
     * @return 'false' to proceed with back navigation (should not happen for bound callbacks unless 'willHandleBackNav' is false)
     */
    fun navigateBack(): Boolean {
        // While the page handles back, the press is forwarded as NavControl.backPressed and true
        // tells the caller not to continue.
        if (state.willHandleBackNav) {
            sendPlayerEvent("{type: 'NavControl.backPressed'}")
            // do _not_ proceed with back navigation (should be not reached)
            return true
        }
        return false
    }

    /**
     * Get the existing BottomSheet instance or create a new one
     */
    private fun getBottomSheet(): BottomSheet? {
        // The first call asks playerContextHandler and stores the result even when null, so a null
        // result is asked for again on the next call.
        val instance = _bottomSheet
        if (instance != null) {
            // cache latest initialized bottomSheet instance
            Log.v(TAG, "Get existing BottomSheet")
            return instance
        }
        // create by the context handler, store instance
        val result = playerContextHandler?.createBottomSheet()
        Log.v(TAG, "Create new BottomSheet")
        _bottomSheet = result
        if (result is BottomSheetBaseImpl) {
            // The style is fixed at creation from the current isAudio value; a later switch does
            // not restyle a cached sheet.
            result.style = when (state.isAudio.value) {
                true -> displayListStyleAudio
                else -> displayListStyleVideo
            }
        }
        return result
    }

    /**
     * cleanup native sheet resources - call from onPause and/or onDestroy to avoid
     * leakage of fragments and/or contexts
     */
    internal fun clearSheetResources() {
        // Hides and forgets the sheet; the next request creates a fresh one through the context
        // handler.
        _bottomSheet?.conceal {}
        _bottomSheet = null
    }

    /**
     * Only registered after pageLoaded, so the page exists when these scripts run.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event.targetState) {
            // Every state below RESUMED, including destroyed, switches the page to the native
            // timeout redirect.
            Lifecycle.State.DESTROYED,
            Lifecycle.State.INITIALIZED,
            Lifecycle.State.CREATED,
            Lifecycle.State.STARTED -> {
                // suspend timers for background layback support
                // -- signal webView/js-player to switch to redirect timeouts
                if (this::webView.isInitialized) {
                    uiHandler.post {
                        webView.evaluateJavascript("window.NativeTimeouts.useRedirect = true") {
                            Log.i(TAG, "lifecycle: background")
                        }
                    }
                }
            }
            Lifecycle.State.RESUMED -> {
                // -- signal webView/js-player to switch to normal timeouts
                if (this::webView.isInitialized) {
                    uiHandler.post {
                        webView.evaluateJavascript("window.NativeTimeouts.useRedirect = false") {
                            Log.i(TAG, "lifecycle: foreground")
                        }
                    }
                }
            }
        }
    }

    fun onStop() {
        // Playback continuing on a remote device or in the foreground service keeps the WebView
        // and timers running.
        if (isRemotePlayback || (foregroundService?.isActive() == true)) {
            Log.i(TAG, "ignoring onStop - active service or cast session")
        } else {
            Log.i(TAG, "onStop")
            onStopImpl()
            // Script timers are paused before the WebView itself pauses.
            webView.evaluateJavascript("try { ardplayer.Player.pauseTimers() } catch (e) {console.error(e) }", null)
            webView.onPause()
        }
    }

    fun onStart() {
        Log.i(TAG, "onStart")
        // Reverse of onStop: the WebView resumes before the script timers and the subclass start.
        webView.onResume()
        webView.evaluateJavascript("try { ardplayer.Player.resumeTimers() } catch (e) {console.error(e) }", null)
        onStartImpl()
    }

    /**
     * Each setter writes a flow; the isConfigured combination reacts and reapplies the config.
     */
    override fun setMediaCollection(mediaCollection: MediaCollection?) {
        Log.v(TAG, "setMediaCollection - non-null? ${mediaCollection != null}")
        state.mc.value = mediaCollection
    }

    override fun setPlayerConfig(playerConfig: PlayerConfig?) {
        Log.v(TAG, "setPlayerConfig - non-null? ${playerConfig != null}")
        state.pc.value = playerConfig
    }

    override fun setConfig(playerConfig: PlayerConfig?, mediaCollection: MediaCollection?) {
        // Writes pc before mc, each as its own flow update.
        Log.v(TAG, "setConfig - non-null? pc: ${playerConfig != null}, mc: ${mediaCollection != null}")
        state.pc.value = playerConfig
        state.mc.value = mediaCollection
    }

    /**
     * Each tracker factory is stored in trackingDelegate, which serves the page's tracking calls.
     */
    override var trackerFactoryATI: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>?
        set(value) { trackingDelegate.atiDelegateFactory = value }
        get() = trackingDelegate.atiDelegateFactory

    override var trackerFactoryAGF: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>?
        set(value) { trackingDelegate.agfDelegateFactory = value }
        get() = trackingDelegate.agfDelegateFactory

    override var trackerFactoryPiano: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>?
        set(value) { trackingDelegate.pianoDelegateFactory = value }
        get() = trackingDelegate.pianoDelegateFactory

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The detector only observes; returning super's value leaves touches to the WebView.
        scaleDetector?.onTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets, this)
        // Status and navigation bars are merged into one inset set; the insets are returned
        // unconsumed so children still receive them.
        val insetValues = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        applySafeInsets(insetValues)
        return insets
    }

    /**
     * Apply safe-insets - ALSO required to update player state for player without layout, while provided values are not used for now
     */
    internal fun applySafeInsets(insets: Insets) {
        // Stored first so the value survives until the page is ready; values are converted with
        // pxDpInt and sent in top, right, bottom, left order, then forwarded to the layout
        // controller.
        safeInsets = insets
        if (!webViewReady) {
            Log.v(TAG, "webview not ready - not applying insets yet $insets")
            return
        }
        Log.v(TAG, "applying insets $insets")
        webView.evaluateJavascript("""
                try {
                    setSafeInset(${insets.top.pxDpInt}, ${insets.right.pxDpInt}, ${insets.bottom.pxDpInt}, ${insets.left.pxDpInt})
                } catch (e) {
                    console.error(e)
                }
            """.trimIndent(), null)
        layoutController?.applySafeInsets(insets)
    }

    // region Layout

    private var shadowWidth = 0
    /**
     * Last laid-out size in pixels, written by the layout listener in init and read by
     * getNativeViewDimensions.
     */
    private var shadowHeight = 0

    init {
        // Layout previews get a static image and no WebView, receivers or callbacks.
        if (isInEditMode) {
            // show a placeholder image in layout preview
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_playbig)
            })
        } else {
            webView = createWebView(context).also {
                // disable native webView accessibility live regions in favor of the js accessibility implementation
                it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
            }

            // Constructor mode adds only the WebView; the playback view is created when a config
            // is applied.
            resetViewHierarchy(true)

            // attach to audio events
            val audioManager: AudioManager? = ContextCompat.getSystemService(context, AudioManager::class.java)
            if (audioManager != null) {
                // Watches Settings.System and every URI below it; VolumeObserver decides which
                // changes matter.
                val resolver = context.applicationContext.contentResolver
                val observer = VolumeObserver(audioManager, this, uiHandler)
                resolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
                audioContentObserver = observer
            }
            //HDMI Change Listener
            this.audioManager = audioManager
            // Registered as not exported, so other apps cannot send broadcasts to it.
            hdmiBroadcastReceiver = HdmiAudioReceiver(this).also {
                ContextCompat.registerReceiver(context, it, IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG), ContextCompat.RECEIVER_NOT_EXPORTED)
            }

            if (audioManager != null) {
                val callback = object : AudioDeviceCallback() {
                    var isSetupCall = true

                    // Registration reports the devices already connected through one
                    // onAudioDevicesAdded call, which the flag skips.
                    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                        // ignore messages during initial setup

                        if (isSetupCall) {
                            Log.i("[AudioDevice]", "ignoring initial audio device list")
                            isSetupCall = false
                            return
                        }

                        // Only the first device whose changeRequiresPlayerReset is true counts;
                        // the playback layer is then stopped and restarted through the subclass.
                        val device = addedDevices?.firstOrNull { info -> info.changeRequiresPlayerReset }
                        if (device != null) {
                            // The device address is only available from API 28, so older devices
                            // log without it.
                            Log.i("[AudioDevice]", "Added ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) "${device.address}: " else " "}${device.type} ${device.productName}, resetting playback layer and stopping player")
                            onStopImpl()
                            onStartImpl()
                        } else {
                            Log.i("[AudioDevice]", "Added audio devices, none concern us")
                        }
                    }
                    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                        // Removals have no setup call to skip; a matching device resets the
                        // playback layer the same way.
                        var removedDevice = removedDevices?.firstOrNull{ info -> info.changeRequiresPlayerReset}
                        if (removedDevice != null) {
                            Log.i("[AudioDevice]", "Removed ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) "${removedDevice.address}: " else " "} ${removedDevice.type} ${removedDevice.productName}, resetting playback layer and stopping player")
                            onStopImpl()
                            onStartImpl()
                        } else {
                            Log.i("[AudioDevice]", "Removed audio devices, none concern us")
                        }
                    }

                }
                audioCallback = callback
                // A null handler delivers the callbacks on the main looper.
                audioManager.registerAudioDeviceCallback(callback, null)
            }
        }
        // Runs in edit mode too, so the size is tracked even for the preview image.
        addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            shadowWidth = right - left
            shadowHeight = bottom - top
        }
    }
    // endregion
}
