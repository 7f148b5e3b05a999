/*
 * Hosts an ExoArdPlayer inside a React Native view and connects the two in both directions. Props
 * arrive through setPlayerConfig and setMediaCollection; once both are non-blank, setConfig
 * creates the player if needed and passes it the decoded objects. Player callbacks go through one
 * cached ArdPlayerEventHandler and three tracker delegates, and all of them end in dispatchEvent,
 * which sends a type/payload map to JavaScript under this view's id. Fullscreen moves the player
 * from this layout into a new FrameLayout on the activity's content view and back again.
 * Picture-in-picture reuses that move with forPip set and registers a receiver for the play/pause
 * actions it builds. disposePlayer undoes createPlayer and clears the cached handler.
 */
package de.briritra.ardplayer

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_BEHIND
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.coroutineScope

import com.facebook.infer.annotation.Assertions
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

import de.briritra.ardplayer.lib.ArdPlayerEvent
import de.briritra.ardplayer.lib.ArdPlayerEventHandler
import de.briritra.ardplayer.lib.ArdPlayerPublicInterface
import de.briritra.ardplayer.lib.BottomSheet
import de.briritra.ardplayer.lib.PiPHandler
import de.briritra.ardplayer.lib.RecommendationHandler
import de.briritra.ardplayer.lib.dpInt
import de.briritra.ardplayer.lib.impl.BottomSheetBaseImpl
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegateRichMedia
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory
import de.briritra.ardplayer.lib.model.AGFClipData
import de.briritra.ardplayer.lib.model.AGFPositionType
import de.briritra.ardplayer.lib.model.ATIPageInfo
import de.briritra.ardplayer.lib.model.ATIPageInfoType
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PianoEvent
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Escapes the value as JSON does so it can be placed inside a JSON string literal; null becomes an empty string.
 */
internal fun String?.jsonEscaped(): String = jsonEscaped(this)

/**
 * Every activity cast in this class expects reactContext.currentActivity to be non-null and an
 * AppCompatActivity or FragmentActivity; otherwise the cast throws.
 */
open class ArdPlayerView(
    val reactContext: ThemedReactContext,
    val manager: ArdPlayerViewManager,
) : FrameLayout(reactContext) {
    companion object {
        /**
         * ACTION_MEDIA_CONTROL and EXTRA_CONTROL_TYPE are what updatePictureInPictureActions puts
         * into its broadcast intents, and setIsPip registers mReceiver for this action.
         */
        internal const val ACTION_MEDIA_CONTROL = "media_control"
        /**
         * These two values are the control types written into EXTRA_CONTROL_TYPE: 1 for play or
         * replay, 2 for pause.
         */
        internal const val CONTROL_TYPE_PAUSE = 2
        internal const val CONTROL_TYPE_PLAY = 1
        internal const val EXTRA_CONTROL_TYPE = "control_type"
        /**
         * These are passed only from onStateChange as the PendingIntent request codes for the
         * pause action and the play action.
         */
        private const val REQUEST_PAUSE = 2
        private const val REQUEST_PLAY = 1
        const val TAG = "[ArdPlayerView]"

        /**
         * The dpInt extension converts 88 once, when the companion object is initialised.
         */
        val AUDIO_PLAYER_COLLAPSED_HEIGHT = 88.dpInt
    }

    // This is null until createPlayer runs and null again after disposePlayer. Most methods treat
    // null as "nothing to do".
    var playerView : ExoArdPlayer? = null
    // The handler's pipHandler getter reads this on every access, so a change applies to later
    // reads without recreating the player.
    var showPiPButton: Boolean = false
    // createPlayer builds this only when useCastImpl is true. It is destroyed before a new player
    // is built and in disposePlayer.
    private var mediaRouterManager: CastMenuMediaRouterManager? = null
    // This is non-null only while fullscreen. It holds the wrapper that setFullscreen added to the
    // content view, so that exiting can remove it.
    private var fullscreenLayout: FrameLayout? = null

    // The activity is looked up lazily, on first use in createPlayer when the cast manager is
    // built, not at construction.
    private val lifecycle : Lifecycle by lazy {
        (reactContext.currentActivity as AppCompatActivity).lifecycle
    }

    // Holds the last value given, so that a player created later starts with it. setAccessible
    // writes it.
    private var isAccessible = false

    // Holds the last value given, so that createPlayer can pass it to a new player.
    // setAllowFullscreen writes it.
    private var allowFullscreen = true


    // Setting this calls the new listener at once with the current player, if one exists.
    // createPlayer later calls it with each new player, and disposePlayer calls it with null.
    var instanceListener: ((ArdPlayerPublicInterface?) -> Unit)? = null
    set(value) {
        field = value
        playerView?.let { value?.invoke(it) }
    }


    // Assigned only in setIsPip when PiP is entered with handlePipForAndroid set. Reading it
    // before that throws UninitializedPropertyAccessException.
    internal lateinit var lifecycleEventObserver: LifecycleEventObserver
    // The PiP action labels are loaded from resources the first time onStateChange needs them.
    private val labelPlay: String by lazy {
        reactContext.getString(R.string.play)
    }
    private val labelReplay: String by lazy {
        reactContext.getString(R.string.replay)
    }
    private val labelPause: String by lazy {
        reactContext.getString(R.string.pause)
    }
    // onShare returns this value unchanged; the share event is sent to JS in either case.
    var doNotHandleShareMenu: Boolean = false
    // When false, setIsPip only tells the player and records pipActive. It neither enters system
    // PiP nor updates PiP actions.
    private var handlePipForAndroid = false
    // Updated inside setIsPip's posted block, after the player has been told the new state.
    internal var pipActive = false
    // Saved when entering non-PiP fullscreen and restored when exiting non-PiP fullscreen.
    var fullscreenOrientationBeforeFullscreen = SCREEN_ORIENTATION_UNSPECIFIED
    // 0 means unspecified, 1..15 select the ActivityInfo orientation one below the given value
    var fullscreenOrientation = SCREEN_ORIENTATION_LANDSCAPE
    set(value) {
        // The stored value is an ActivityInfo constant, not the input code. For example, setting 7
        // stores SCREEN_ORIENTATION_SENSOR_LANDSCAPE, and setting 42 falls back to landscape.
        field = when(value) {
            0 -> SCREEN_ORIENTATION_UNSPECIFIED
            1 -> SCREEN_ORIENTATION_LANDSCAPE
            2 -> SCREEN_ORIENTATION_PORTRAIT
            3 -> SCREEN_ORIENTATION_USER
            4 -> SCREEN_ORIENTATION_BEHIND
            5 -> SCREEN_ORIENTATION_SENSOR
            6 -> SCREEN_ORIENTATION_NOSENSOR
            7 -> SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            8 -> SCREEN_ORIENTATION_SENSOR_PORTRAIT
            9 -> SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            10 -> SCREEN_ORIENTATION_REVERSE_PORTRAIT
            11 -> SCREEN_ORIENTATION_FULL_SENSOR
            12 -> SCREEN_ORIENTATION_USER_LANDSCAPE
            13 -> SCREEN_ORIENTATION_USER_PORTRAIT
            14 -> SCREEN_ORIENTATION_FULL_USER
            15 -> SCREEN_ORIENTATION_LOCKED
            else -> SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    // Not reassigned in this class. It decides whether createPlayer builds a
    // CastMenuMediaRouterManager.
    private var useCastImpl = true
    // Receives the PiP action broadcasts once setIsPip registers it with the activity.
    internal val mReceiver = MediaControlReceiver(this)
    fun setHandlePipForAndroid(doHandle: Boolean) {
        this.handlePipForAndroid = doHandle
    }


    // Holds the raw JSON from the prop, so that whichever of the two setters runs second can pass
    // both strings to setConfig.
    private var playerConfig: String = ""

    // Holds the raw JSON from the prop, paired with playerConfig in setConfig.
    private var mediaCollection: String = ""

    fun setPlayerConfig(playerConfig: String) {
        this.playerConfig = playerConfig
        setConfig(playerConfig, mediaCollection)
    }

    fun setMediaCollection(mediaCollection: String) {
        this.mediaCollection = mediaCollection
        setConfig(playerConfig, mediaCollection)
    }

    // Does nothing while either string is blank, so the order in which the two props arrive
    // doesn't matter. The player is created on the first complete call; later calls reuse it and
    // pass freshly decoded objects.
    fun setConfig(playerConfig: String, mediaCollection: String) {
        if (playerConfig.isBlank() || mediaCollection.isBlank()) return
        Log.v(TAG, "setConfig")
        if (playerView == null) {
            createPlayer()
        }
        playerView?.setConfig(
            PlayerConfig.decodeFromString(playerConfig),
            MediaCollection.decodeFromString(mediaCollection)
        )
    }




    /** The "setConfig" command: sets one of the view's flags by key, the value read as a boolean. */
    fun setConfigValue(key: String, value: String) {
        // toBoolean() is true only for "true", ignoring case, so "1" or "yes" turn the flag off.
        when (key) {
            "allowFullscreen" -> setAllowFullscreen(value.toBoolean())
            "isAccessible" -> setAccessible(value.toBoolean())
            else -> Log.w(TAG, "setConfig: unknown key $key")
        }
    }

    // Each callback becomes a dispatchEvent with a fixed event name and the callback name as its
    // type. For example, ggPMPosition with position 30 sends a payload with "position":30 next to
    // the name.
    private val nielsenTracker = object : ARDPlayerAGFDelegate {
        override fun ggPMPlay(channel: String) {
            // The channel is wrapped in quotes, so the payload is a JSON string literal.
            dispatchEvent("nielsenEvent", "ggPMPlay", "\"${channel}\"")
        }

        override fun ggPMPosition(name: AGFPositionType, position: Int) {
            dispatchEvent("nielsenEvent", "ggPMPosition", """{"name":"${name}", "position":$position}""")
        }

        override fun ggPMLoadMetadata(data: AGFClipData) {
            dispatchEvent("nielsenEvent", "ggPMLoadMetadata", Json.encodeToString(data))
        }

        override fun dispose() {
            dispatchEvent("nielsenEvent", "dispose", "")
        }
    }

    // Each time the factory is invoked it sends an init event to JS, and it returns the same
    // delegate instance every time.
    private val nielsenTrackerFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate> = ARDPlayerTrackerDelegateFactory {
        dispatchEvent("nielsenEvent", "init", "")
        nielsenTracker
    }

    private val atiTracker = object : ARDPlayerATIDelegate {
        // The rich-media delegate receives this view rather than the anonymous tracker object.
        override val richMedia: ARDPlayerATIDelegateRichMedia = RichMediaDelegate(this@ArdPlayerView)

        override fun sendPage(type: ATIPageInfoType, info: ATIPageInfo) {
            // The type is inserted through its toString inside quotes, and info is serialized as a
            // nested JSON object.
            dispatchEvent("atiEvent", "sendPage", """{"type":"${type}", "info":${Json.encodeToString(info)}}""")
        }

        override fun dispose() {
            dispatchEvent("atiEvent", "dispose", "")
        }
    }

    private val atiTrackerFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate> = ARDPlayerTrackerDelegateFactory {
        dispatchEvent("atiEvent", "init", "")
        atiTracker
    }

    // Events are serialized whole with kotlinx.serialization and sent as the payload of a "track"
    // event.
    private val pianoTracker = object : ARDPlayerPianoDelegate {
        override fun track(event: PianoEvent) {
            dispatchEvent("pianoEvent", "track", Json.encodeToString(event))
        }
        override fun dispose() {
            dispatchEvent("pianoEvent", "dispose", "")
        }
    }

    // Like the other factories, it sends init on every invocation and returns the single
    // pianoTracker.
    private val pianoTrackerFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate> = ARDPlayerTrackerDelegateFactory {
        dispatchEvent("pianoEvent", "init", "")
        pianoTracker
    }

    // Created in init on API 26 and above with a 16:9 ratio. It stays null on older versions,
    // where updatePictureInPictureActions returns early.
    private var pictureInPictureParamsBuilder: PictureInPictureParams.Builder? = null

    init {
        // PictureInPictureParams exists only from Android O, hence the version guard.
        if (pictureInPictureParamsBuilder == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pictureInPictureParamsBuilder =
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
        }
    }

    // The player receives this only through the event handler's pipHandler getter, and only while
    // showPiPButton is true.
    private val playerPiPHandler = object : PiPHandler {
        override fun handlePiPRequest(active: Boolean) {
            setIsPip(active)
        }

    }

    // Returns at once if pipActive already matches the request. Everything else runs later on the
    // UI thread through post.
    fun setIsPip(activate: Boolean) {
        if (pipActive == activate) return
        post {
            playerView?.setIsPip(activate)
            pipActive = activate

            // When leaving PiP, or when PiP isn't handled here, only the player and pipActive
            // change.
            if (!handlePipForAndroid || !activate) return@post
            val isFullscreen = isFullscreen

            // Normal fullscreen is left first, so its system UI and orientation changes are undone
            // before the forPip move below.
            if (isFullscreen) setFullscreen(false)
            val activity = reactContext.currentActivity as AppCompatActivity

            val builder = pictureInPictureParamsBuilder
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && builder != null) {
                activity.enterPictureInPictureMode(builder.build())
            } else {
                activity.enterPictureInPictureMode()
            }

            // forPip = true moves the player into the full-window wrapper without touching the
            // action bar, window flags or orientation.
            setFullscreen(true, true)
            lifecycleEventObserver = PipLifecycleObserver(this)
            // From O onward, the overload with a flags argument is used and marks the receiver
            // exported, since RemoteAction broadcasts are sent by the system UI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                activity.registerReceiver(mReceiver, IntentFilter(ACTION_MEDIA_CONTROL))
            } else {
                activity.registerReceiver(mReceiver, IntentFilter(ACTION_MEDIA_CONTROL), Context.RECEIVER_EXPORTED)
            }
            // The observer is added to the activity lifecycle on every PiP entry that reaches this
            // point.
            activity.lifecycle.addObserver(lifecycleEventObserver)
        }
    }

    /**
     * Updates PictureInPicture actions by re-setting them in the PiP params.
     */
    internal fun updatePictureInPictureActions(
        iconId: Int,
        title: String,
        controlType: Int,
        requestCode: Int
    ) {
        // RemoteAction and PiP params exist only from API 26, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        if (pictureInPictureParamsBuilder == null) return

        val activity = reactContext.currentActivity

        // Each call builds exactly one action and replaces the whole list, so play and pause are
        // never shown together.
        val actions: MutableList<RemoteAction> = ArrayList()

        // This is the PendingIntent that is invoked when a user clicks on the action item.
        // You need to use distinct request codes for play and pause, or the PendingIntent won't
        // be properly updated.
        val intent = PendingIntent.getBroadcast(
            reactContext,
            requestCode,
            Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
            PendingIntent.FLAG_IMMUTABLE
        )
        val icon = Icon.createWithResource(
            reactContext,
            iconId
        )
        // The title serves as both the action's title and its content description.
        val action = RemoteAction(icon, title, title, intent)
        actions.add(action)

        // This is how you can update action items (or aspect ratio) for Picture-in-Picture mode.
        // Note this call can happen even when the app is not in PiP mode. In that case, the
        // arguments will be used for at the next call of #enterPictureInPictureMode.
        pictureInPictureParamsBuilder!!.setActions(actions)
        // Without a current activity the builder is still updated, so the actions are used by the
        // next enterPictureInPictureMode call in setIsPip that builds from it.
        activity?.setPictureInPictureParams(pictureInPictureParamsBuilder!!.build())
    }

    // Built once by getEventHandler and reused. disposePlayer clears it, so the next createPlayer
    // gets a new handler.
    private var eventHandler: ArdPlayerEventHandler? = null
    private fun getEventHandler(): ArdPlayerEventHandler {
        if (eventHandler == null) {
            eventHandler = object : ArdPlayerEventHandler {
                // Sends a snapshot of the player's flags and times as stateEvent. Then, if PiP is
                // handled here, it swaps the single PiP action: pause while playing, replay at the
                // end, play otherwise.
                override fun onStateChange(playerState: String) {
                    val player = playerView ?: return
                    reactContext.getJSModule(RCTEventEmitter::class.java)
                        .receiveEvent(id, "stateEvent", Arguments.createMap().apply {
                            putBoolean("isInitialised", player.isInitialised)
                            putBoolean("isPlaying", player.isPlaying)
                            putBoolean("isAtEnd", player.isAtEnd)
                            putBoolean("isBuffering", player.isBuffering)
                            putBoolean("isLive", player.isLive)
                            putBoolean("isAudio", player.isAudio)
                            putBoolean("isFullscreen", player.isFullscreen)
                            putDouble("currentTime", player.currentTime)
                            putDouble("duration", player.duration)
                            putBoolean("isRemotePlayback", player.isRemotePlayback)
                            putString(
                                "libVersionNumber",
                                ""
                            )
                        })

                    // For example, while playing this uses ic_pause, CONTROL_TYPE_PAUSE and
                    // request code 2. When paused at the end it uses ic_replay, labelReplay,
                    // CONTROL_TYPE_PLAY and request code 1.
                    if (handlePipForAndroid) {
                        if (player.isPlaying) {
                            updatePictureInPictureActions(
                                R.drawable.ic_pause,
                                labelPause,
                                CONTROL_TYPE_PAUSE,
                                REQUEST_PAUSE
                            )
                        } else {
                            updatePictureInPictureActions(
                                when {
                                    player.isAtEnd -> R.drawable.ic_replay
                                    else -> R.drawable.ic_play
                                },
                                when {
                                    player.isAtEnd -> labelReplay
                                    else -> labelPlay
                                },
                                CONTROL_TYPE_PLAY,
                                REQUEST_PLAY
                            )
                        }
                    }
                }

                override fun onEvent(ardPlayerEvent: ArdPlayerEvent) {
                    // A missing payload is sent as an empty string, so JS always receives a
                    // string.
                    dispatchEvent("playerEvent", ardPlayerEvent.typeString, ardPlayerEvent.payload ?: "")
                }

                override fun onShare(
                    link: String,
                    title: String,
                    subject: String,
                    body: String,
                    previewImg: String
                ): Boolean {
                    Log.v("[ArdPlayerEventHandler]", "onShare")
                    // Every field goes through jsonEscaped, so quotes or backslashes in it keep
                    // the payload valid JSON. The type is left empty, and the event name carries
                    // the meaning.
                    dispatchEvent(
                        "shareEvent",
                        "", """
                        {
                            "link": "${link.jsonEscaped()}",
                            "title": "${title.jsonEscaped()}",
                            "subject": "${subject.jsonEscaped()}",
                            "body": "${body.jsonEscaped()}",
                            "previewImg": "${previewImg.jsonEscaped()}"
                        }
                    """.trimIndent())
                    return doNotHandleShareMenu
                }

                override fun onVariantSelected(id: String, title: String, payload: String?) {
                    Log.v("[ArdPlayerEventHandler]", "onVariantSelected")
                    // A null payload follows jsonEscaped's null rule, so it is still sent as a
                    // quoted string.
                    dispatchEvent(
                        "variantSelectedEvent",
                        "",
                        """
                        {
                            "id": "${id.jsonEscaped()}",
                            "title": "${title.jsonEscaped()}",
                            "payload": "${payload.jsonEscaped()}"
                        }
                    """.trimIndent()
                    )
                }

                override fun onRecommendationSelected(
                    index: Int,
                    id: String,
                    byTimer: Boolean,
                    recommendationPayload: String
                ) {
                    Log.v("[ArdPlayerEventHandler]", "onRecommendationSelected")

                    // index and byTimer are inserted as a bare JSON number and boolean, while both
                    // strings are escaped.
                    dispatchEvent("recommendationSelectedEvent", "", """
                        {
                            "index":$index,
                            "id": "${id.jsonEscaped()}",
                            "byTimer": $byTimer,
                            "recommendationPayload": "${recommendationPayload.jsonEscaped()}"
                        }
                    """.trimIndent())

                }

                // Switches to the UI thread because setFullscreen moves views between parents.
                // Does nothing when no player exists.
                override fun onFullscreenChange(fullscreen: Boolean) {
                    (reactContext.currentActivity as FragmentActivity).runOnUiThread {
                        playerView?.also {
                            setFullscreen(fullscreen)
                        }
                    }
                }

                // Throws if the current activity is missing or is not a FragmentActivity.
                override fun provideFragmentManager(): FragmentManager {
                    return (reactContext.currentActivity as FragmentActivity).supportFragmentManager
                }

                override val recommendationHandler: RecommendationHandler?
                    get() = null

                override fun onPlaylistItemSelected(
                    item: PlaylistItem,
                    index: Int,
                    isAutoplay: Boolean,
                    isMoreOf: Boolean
                ) {
                    // The item is serialized as a nested JSON object, and both flags are bare
                    // booleans.
                    dispatchEvent("playlistEvent", "selected", """
                        {
                            "item":${Json.encodeToString(item)},
                            "index": $index,
                            "isAutoplay": ${isAutoplay},
                            "isMoreOf": ${isMoreOf}
                        }
                    """.trimIndent())
                }

                override fun onPlaylistChanged(playlist: Playlist) {
                    dispatchEvent("playlistEvent", "changed", Json.encodeToString(playlist))
                }

                // Every read of bottomSheet calls this, so each read creates a new
                // BottomSheetBaseImpl.
                override fun createBottomSheet(): BottomSheet? {
                    val fm = provideFragmentManager() ?: return null
                    return BottomSheetBaseImpl(fm)
                }

                override val pipHandler: PiPHandler?
                    get() =
                        if (showPiPButton)
                            playerPiPHandler
                        else
                            null

                // This getter logs the access and always returns null.
                override val pendingIntent: PendingIntent?
                    get() {
                        Log.v("[ArdPlayerEventHandler]", "getPendingIntent")
                        return null
                    }

                override val bottomSheet: BottomSheet?
                    get() {
                        return createBottomSheet()
                    }
            }
        }
        return eventHandler!!
    }


    // True whenever the player sits in the fullscreen wrapper, including the PiP case.
    private var isFullscreen = false
    // Returns at once when the state already matches. Entering moves the player out of this view
    // into a new FrameLayout on android.R.id.content; leaving reverses that. forPip skips the
    // action bar, window flags, system UI flags and orientation on both paths.
    fun setFullscreen(fullscreen: Boolean, forPip: Boolean = false) {
        // already fullscreen / not fullscreen
        if (isFullscreen == fullscreen) return
        isFullscreen = fullscreen
        val player = Assertions.assertNotNull(playerView)
        Assertions.assertNotNull(reactContext)
        val activity = reactContext.currentActivity as AppCompatActivity

        if (fullscreen) {
            // entering fullscreen

            // remove player from this layout
            removeView(player)

            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            val playerParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            val decorView =
                activity.findViewById<View>(android.R.id.content) as ViewGroup

            // The wrapper is kept in fullscreenLayout so that the exit path can detach it from the
            // content view.
            val stretchPlayer = FrameLayout(reactContext)
            fullscreenLayout = stretchPlayer
            stretchPlayer.layoutParams = params

            stretchPlayer.addView(player, playerParams)
            decorView.addView(stretchPlayer)
            // Hides the bars and switches to fullscreenOrientation, first saving the current
            // orientation so exit can restore it.
            if (!forPip) {
                if (activity.supportActionBar != null) {
                    activity.supportActionBar!!.hide()
                }
                activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                // Immersive sticky, together with hiding the status and navigation bars, keeps
                // them hidden until the user swipes.
                activity.window.decorView.systemUiVisibility =
                    SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION

                fullscreenOrientationBeforeFullscreen = activity.requestedOrientation
                activity.requestedOrientation = fullscreenOrientation
            }

        } else {
            // exiting fullscreen
            // remove fullscreen stack from decorView
            fullscreenLayout?.also {
                (activity.findViewById<View>(android.R.id.content) as ViewGroup).removeView(it)
                // The player is detached from the wrapper before being added back here, because a
                // view can have only one parent. Index 0 places it below any other children of
                // this view.
                it.removeView(player)
                addView(player, 0)
                fullscreenLayout = null
            }

            if (!forPip) {
                if (activity.supportActionBar != null) {
                    activity.supportActionBar!!.show()
                }
                // Clears the window flags, resets the system UI flags to 0 and restores the
                // orientation saved on entry.
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                activity.window.decorView.systemUiVisibility = 0
                activity.requestedOrientation = fullscreenOrientationBeforeFullscreen
            }
        }
    }


    // Every outgoing event goes through here. "what" picks the JS event name, and the map always
    // carries both type and payload strings. id is this view's id, which the React bridge uses to
    // address the component.
    fun dispatchEvent(what: String, type: String, payload: String) {
        val event = Arguments.createMap().apply {
            putString("type", type)
            putString("payload", payload)
        }
        reactContext.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, what, event)
    }

    // Returns the insets unchanged without calling super, so this view neither applies nor
    // consumes them.
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        return insets
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    // Leaving fullscreen on detach puts the player back into this view and restores the window, so
    // the wrapper isn't left on the content view.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isFullscreen) {
            setFullscreen(false)
        }
    }

    // Hook for subclasses. createPlayer calls it last, with the new player.
    open fun setLayoutController(playerView: ExoArdPlayer) {

        // do nothing here
    }

    // For an existing player, only onStart is called. Otherwise it builds the player in a themed
    // context over the application context, passes on the flags, handler and tracker factories,
    // adds the player to this view, creates the cast manager if enabled, and then notifies
    // instanceListener and the subclass hook.
    open fun createPlayer() {
        if (playerView != null) {
            playerView!!.onStart()
        } else {
            Log.v(TAG, "createPlayer")
            val androidContext =
                ContextThemeWrapper(reactContext.applicationContext, reactContext.theme).let {
                    // The cast theme is layered over the React theme, so its attributes take
                    // precedence.
                    ContextThemeWrapper(it, de.briritra.ardplayer.lib.R.style.Theme_CastVideosTheme)
                }
            mediaRouterManager?.destroy()
            mediaRouterManager = null

            playerView = ExoArdPlayer(
                androidContext
            ).also {
                // The player is built on the application-based context, while activityContext
                // receives the React context.
                it.activityContext = reactContext
                it.setForceControlsVisible(isAccessible)
                it.setAllowFullscreen(allowFullscreen)
                it.playerEventHandler = getEventHandler()
                it.trackerFactoryAGF = nielsenTrackerFactory
                it.trackerFactoryATI = atiTrackerFactory
                it.trackerFactoryPiano = pianoTrackerFactory
                this.addView(it)
                if (this.useCastImpl) {
                    this.mediaRouterManager = CastMenuMediaRouterManager(
                            it,
                            lifecycle.coroutineScope,
                            androidContext
                    )
                }
                instanceListener?.invoke(it)
                setLayoutController(it)
            }
            Log.v(TAG, "player created")
        }
    }

    // Teardown runs in order: the cast manager is destroyed, the listener gets null, and
    // fullscreen is undone while the player still exists, since setFullscreen needs it. Then the
    // player is removed and destroyed, and the cached handler is dropped.
    open fun disposePlayer() {
        mediaRouterManager?.destroy()
        mediaRouterManager = null
        instanceListener?.invoke(null)
        if (isFullscreen) {
            setFullscreen(false)
        }
        playerView?.let {
            this.removeView(it)
            it.activityContext = null
            it.destroy()
        }

        playerView = null
        eventHandler = null
    }

    // The value is stored even without a player, so that createPlayer can apply it later.
    private fun setAllowFullscreen(value: Boolean) {
        playerView?.let {
            it.setAllowFullscreen(value)
        }
        allowFullscreen = value
    }

    // The value is stored even without a player, so that createPlayer can pass it on through
    // setForceControlsVisible.
    private fun setAccessible(value: Boolean) {
        playerView?.let {
            it.setForceControlsVisible(value)
        }
        isAccessible = value
    }
}
