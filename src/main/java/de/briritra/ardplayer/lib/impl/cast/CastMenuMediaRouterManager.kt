/*
 * Connects the Android MediaRouter and the Cast framework to the player. Routes matching a Cast
 * selector are kept in a map keyed by route id, and every change pushes that map into routesFlow,
 * which is throttled to one updateDeviceList run per 500 ms. That run publishes a deduplicated,
 * sorted target list to the player and to the system picker. Cast session callbacks connect or
 * disconnect CastMessageChannels and switch the player between local and remote playback, while
 * intercepted player events start discovery, stop casting or select a target. Setup finishes
 * asynchronously once the shared CastContext resolves, so until then the selector and session
 * manager stay null.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.ExecutorCompat
import androidx.core.os.HandlerCompat
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.RouteListingPreference
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.SessionState
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.SessionTransferCallback
import de.briritra.ardplayer.lib.ARDPlayerMediaElementFactory
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.EventInterceptor
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.applicationInfoWithMetadata
import de.briritra.ardplayer.lib.throttleLatest
import de.briritra.ardplayer.lib.model.format
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Acts as router callback, session listener and player event interceptor at once, so the same
 * instance is registered with and removed from all three.
 */
class CastMenuMediaRouterManager(
    val player: AbstractArdPlayer<*>,
    val scope: CoroutineScope,
    context: Context,
) : MediaRouter.Callback(), EventInterceptor, SessionManagerListener<CastSession> {
    companion object {
        const val TAG = "[CCRouterImpl]"
    }

    private val mediaRouter: MediaRouter = MediaRouter.getInstance(context)
    private val handler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())
    private var castContext: CastContext? = null
    private var sessionManager: SessionManager? = null
    private var mediaRouteSelectorCC: MediaRouteSelector? = null
    private var notificationChecker: Job? = null
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
    private var pendingRoute: MediaRouter.RouteInfo? = null
    /**
     * Insertion-ordered map of routes that matched the selector; only the main thread touches it,
     * through router callbacks and handler-posted work.
     */
    private val routes = mutableMapOf<String, CastRoute>()
    /**
     * Number of targets last sent with SetTargets, compared against the core's knownCount to
     * detect a stale list.
     */
    private var publishedRoutes = 0

    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never fails or suspends; the same mutable map
     * instance is emitted each time, so the collector always reads its current contents.
     */
    internal val routesFlow = MutableSharedFlow<Map<String, CastRoute>>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * System ordering is disabled so the picker keeps the order of the items set in
     * updateDeviceList.
     */
    private val routeListingPreference = RouteListingPreference.Builder().setSystemOrderingEnabled(false)

    private var sessionTransferCallback: SessionTransferCallback? = null
    private var routeListUpdateJob: Job? = null

    /**
     * Created on first use, after this instance exists, because the channels are constructed with
     * a reference to it.
     */
    private val castMessageChannels: CastMessageChannels by lazy {
        CastMessageChannels(this)
    }

    /**
     * Runs on the main looper so it reads the route map and router state on the same thread that
     * mutates them.
     */
    internal fun updateDeviceList() {
        handler.post {
            Log.v(TAG, "update device list")

            val matchedRoutes = ArrayList<CastRoute>()
            val filteredRoutes = ArrayList<CastRoute>()
            routes.values.forEach {
                // A route is kept only if it has a device, is selected or is not a group, and no
                // already kept route shares a deduplication id with it; two routes carrying id "x"
                // keep whichever comes first in map order and filter the other.
                if (it.device != null && (it.route.isSelected || !it.route.isGroup) && matchedRoutes.none { matched ->
                        (matched.device == null || matched.device.isSameDevice(it.device)) && matched.routeDescriptor?.deduplicationIds?.any { id -> it.routeDescriptor?.deduplicationIds?.contains(id) ?: false } ?: false
                    }
                ) {
                    matchedRoutes.add(it)
                } else {
                    Log.d(TAG, "filtered out duplicate/invalid route $it")
                    filteredRoutes.add(it)
                }
            }

            // When a selected group is shown, its member routes are dropped so the same speakers
            // do not appear twice.
            val selectedGroup = matchedRoutes.firstOrNull { it.route.isSelected && it.route.isGroup }?.route
            if (selectedGroup != null && selectedGroup.selectedRoutesInGroup.isNotEmpty()) {
                Log.d(TAG, "remove group member routes from display for $selectedGroup")
                matchedRoutes.removeAll { selectedGroup.selectedRoutesInGroup.contains(it.route) }
            }

            // remove ghosts
            if (filteredRoutes.isNotEmpty()) {
                // Filtered routes still known to the router stay in the map, so they can reappear
                // once their duplicate goes away.
                val activeRoutes = mediaRouter.routes
                val ghosts = filteredRoutes.filter { !activeRoutes.contains(it.route) }
                ghosts.forEach {
                    Log.d(TAG, "remove non-active ghost route $it")
                    routes.remove(it.route.id)
                }
            }

            // sortBy places routes with a null target first.
            if (matchedRoutes.size > 1) {
                matchedRoutes.sortBy { it.target }
            }

            // Items carry only the route id, in the sorted order computed above.
            val items = matchedRoutes.map {
                RouteListingPreference.Item.Builder(
                    it.route.id
                ).build()
            }
            routeListingPreference.setItems(items)
            mediaRouter.setRouteListingPreference(routeListingPreference.build())

            // Routes without a target still appear in the system list but are neither sent to the
            // player nor counted in publishedRoutes.
            val targets = matchedRoutes.mapNotNull { it.target }
            publishedRoutes = targets.size
            player.sendEvent(SetTargets(targets))
        }
    }

    /**
     * Re-adding the same callback updates its flags; a flag value of 0 keeps the callback
     * registered but stops requesting discovery while backgrounded. Nothing happens before
     * initialisation has produced a selector.
     */
    fun setBackgrounded(backgrounded: Boolean) {
        mediaRouteSelectorCC?.let {
            Log.v("$TAG[BACKGROUND]", "passive discovery active: ${!backgrounded}")
            handler.post {
                mediaRouter.addCallback(
                    it,
                    this,
                    if (backgrounded) 0 else MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
                )
            }
        }
    }

    /**
     * Any failure here or in the success listener is logged and swallowed, leaving the manager
     * inert: no factory, interceptor or discovery is registered.
     */
    init {
        try {
            Log.v("$TAG[INIT]", "verify config")
            // verify that app is correctly configured
            val appInfo = context.applicationInfoWithMetadata
            val chromecastOptionsProviderClassName = appInfo.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")

            if (chromecastOptionsProviderClassName.isNullOrBlank()) {
                // Thrown Error is caught by the outer catch below, so a missing options provider
                // only disables casting.
                throw Error("no cast options provider found")
            }

            Log.v("$TAG[INIT]", "get shared context")
            // The success listener runs on the main thread: on API 28 and up through the context's
            // main executor, below that through a handler-backed executor on the main looper.
            CastContext.getSharedInstance(
                context,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    context.mainExecutor
                } else {
                    ExecutorCompat.create(HandlerCompat.createAsync(context.mainLooper))
                },
            ).addOnSuccessListener {
                try {
                    castContext = it
                    sessionManager = it.sessionManager
                    it.sessionManager.addSessionManagerListener(this, CastSession::class.java)

                    val transferCallback = object : SessionTransferCallback() {
                        override fun onTransferFailed(transferType: Int, reason: Int) {
                            Log.v(TAG, "onTransferFailed $transferType -> $reason")
                        }

                        override fun onTransferred(transferType: Int, sessionState: SessionState) {
                            Log.v(TAG, "onTransferred $transferType -> $sessionState")
                        }

                        override fun onTransferring(transferType: Int) {
                            Log.v(TAG, "onTransferring $transferType")
                        }
                    }
                    it.addSessionTransferCallback(transferCallback)
                    sessionTransferCallback = transferCallback

                    // The player sees this manager, its interceptor and the cast media element
                    // only once the CastContext is available.
                    player.mediaRouterManager = this
                    player.addInterceptor(this)
                    // The factory returns null while no session manager exists. Each created
                    // wrapper becomes the volume delegate and receives cast channel events, and
                    // skips its next load when the player's mc already matches the remote one.
                    player.mediaElementFactories["CCPlayer"] = ARDPlayerMediaElementFactory { owner, uiThread, dispatchEvent ->
                        sessionManager?.let { sm ->
                            JSCCPlayerWrapper(owner, uiThread, dispatchEvent, sm).also {
                                it.skipNextLoad = castMessageChannels.mcMatchesRemote(player.mc)
                                player.setVolumeDelegate(it)
                                castMessageChannels.ccEventChannelDelegate = it
                            }
                        }
                    }

                    // All route emissions are collapsed here, so bursts of router callbacks cause
                    // at most one list rebuild per 500 ms.
                    routeListUpdateJob = scope.launch {
                        routesFlow.throttleLatest(500).collect { updateDeviceList() }
                    }
                    // With no extra namespaces the category is built from the receiver application
                    // id alone; otherwise those namespaces are included.
                    val selector = MediaRouteSelector.Builder().also { selectorBuilder ->
                        it.castOptions.supportedNamespaces.let { namespaces ->
                            if (namespaces.isEmpty()) {
                                selectorBuilder.addControlCategory(
                                    CastMediaControlIntent.categoryForCast(
                                        it.castOptions.receiverApplicationId,
                                    ),
                                )
                            } else {
                                selectorBuilder.addControlCategory(
                                    CastMediaControlIntent.categoryForCast(
                                        it.castOptions.receiverApplicationId,
                                        namespaces,
                                    ),
                                )
                            }
                        }
                    }.build()
                    Log.v("$TAG[INIT]", "enumerate available")
                    // Seeds the map with routes the router already knows, since route callbacks
                    // report only later changes.
                    mediaRouter.routes.forEach { route ->
                        if (route.matchesSelector(selector)) {
                            Log.v("$TAG[INIT]", "added route $route")
                            routes[route.id] = CastRoute(route)
                        }
                    }

                    if (routes.isNotEmpty()) {
                        routesFlow.tryEmit(routes)
                    }

                    Log.v("$TAG[INIT]", "start passive discovery")

                    handler.post {
                        mediaRouter.addCallback(
                            selector,
                            this,
                            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
                        )
                    }
                    // Route callbacks accept routes only once this is set; until then onRouteAdded
                    // and onRouteChanged drop every route.
                    mediaRouteSelectorCC = selector
                } catch (e: Throwable) {
                    Log.e("$TAG[INIT]", "Chromecast unavailable: ${e.message}", e.cause)
                }
            }
        } catch (e: Throwable) {
            Log.e("$TAG[INIT]", "Chromecast unavailable: ${e.message}", e.cause)
        }
    }

    /**
     * Clears the player's target list first, then detaches from the player, stops the throttled
     * collector and unregisters from router, context and session manager.
     */
    fun destroy() {
        player.sendEvent(SetTargets(listOf()))

        player.isCasting = false
        player.mediaRouterManager = null
        player.removeInterceptor(this)
        player.mediaElementFactories.remove("CCPlayer")
        routeListUpdateJob?.cancel()
        handler.post {
            mediaRouter.removeCallback(this)
        }

        sessionTransferCallback?.let { castContext?.removeSessionTransferCallback(it) }
        sessionManager?.removeSessionManagerListener(this, CastSession::class.java)
    }

    /**
     * A route that does not match the selector is removed, so an update can take a previously
     * accepted route out of the list.
     */
    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
        Log.v(TAG, "added route $route")
        if (mediaRouteSelectorCC?.let { route.matchesSelector(it) } == true) {
            // register the route
            routes[route.id] = CastRoute(route)
        } else {
            Log.v(TAG, "=> invalid for mediaRouteSelector")
            routes.remove(route.id)
        }
        // Emits even when the map is unchanged; the throttled collector absorbs repeated
        // emissions.
        routesFlow.tryEmit(routes)
    }

    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
        Log.v(TAG, "updated route $route")
        if (mediaRouteSelectorCC?.let { route.matchesSelector(it) } == true) {
            routes[route.id] = CastRoute(route)
        } else {
            Log.v(TAG, "=> invalid for mediaRouteSelector")
            routes.remove(route.id)
        }
        routesFlow.tryEmit(routes)
    }

    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
        Log.v(TAG, "removed route $route")
        routes.remove(route.id)
        routesFlow.tryEmit(routes)
    }

    internal fun onPlayerConfigChanged() {
        castMessageChannels.onPlayerConfigChanged()
    }

    /**
     * Called on session start or resume and again on SETUP_VIEW, so the player's media session is
     * handed over each time a session becomes active.
     */
    private fun castConnected(session: CastSession) {
        handler.post {
            player.mediaSession.deactivate()
            player.isCasting = true
            // The callback argument reports whether the mc channel is available; the connection
            // event then names the selected route and its cast device.
            castMessageChannels.connectToSession(session) {
                val connectionEvent = SetActiveConnection(
                    ActiveConnection.CHROMECAST,
                    CastTarget.forDevice(mediaRouter.selectedRoute, session.castDevice),
                )

                Log.i(TAG, "Session connected for ${connectionEvent.target}, mc channel available: $it")
                player.sendEvent(connectionEvent)
            }
        }

        // the Cast SDK shows its own media notification; look for it for a while and hand it to the media session
        notificationChecker = scope.launch {
            Log.v(TAG, "Check notifications task starting")
            try {
                val notification = checkNotifications()
                // The isActive check prevents handing over a notification after onSessionEnded has
                // cancelled this job.
                if (notification != null && this.isActive) {
                    player.mediaSession.deactivate(notification.id, notification.notification)
                }
            } finally {
                Log.v(TAG, "Check notifications task done")
                // Clearing the reference here means a finished checker is not cancelled again by
                // onSessionEnded.
                notificationChecker = null
            }
        }
    }

    /**
     * Polls up to 60 times with 250 ms pauses, returning the first matching notification or null
     * when none appears.
     */
    private suspend fun checkNotifications(): StatusBarNotification? {
        // check for 15s
        for (i in 0 until 60) {
            Log.e(TAG, "Check notifications for cast media")
            val notification = notificationManager.activeNotifications.firstOrNull {
                it.tag == "castMediaNotification" ||
                    // from API 26 on, the channel id identifies it as well
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.notification.channelId == "cast_media_notification")
            }
            if (notification != null) {
                Log.e(TAG, "found cast notification: $notification")
                return notification
            } else {
                delay(250)
            }
        }

        return null
    }

    /**
     * Two outcomes: a route chosen during the previous session is selected now and the player
     * stays in cast mode, or the player returns to local playback, pauses and republishes the
     * route list.
     */
    override fun onSessionEnded(session: CastSession, error: Int) {
        notificationChecker?.cancel()
        notificationChecker = null

        pendingRoute?.let {
            Log.i(TAG, "disconnected with route still pending - start connection now")
            // Selected once, so the new route's own session ending later is a plain disconnect.
            pendingRoute = null

            handler.post {
                mediaRouter.selectRoute(it)
            }

            // Skipping the reset keeps isCasting and the active connection untouched while the new
            // route connects.
            return
        } ?: run {
            Log.v(TAG, "router session token: ${mediaRouter.getMediaSessionToken()}")
            pendingRoute = null
            player.isCasting = false
            player.sendEvent(SetActiveConnection(ActiveConnection.NONE, null))
            player.pause()
            routesFlow.tryEmit(routes)
        }
    }

    /**
     * Channels are torn down while the session is still ending, before onSessionEnded runs.
     */
    override fun onSessionEnding(session: CastSession) {
        Log.v(TAG, "onSessionEnding")
        handler.post {
            castMessageChannels.disconnectFromSession(session)
        }
    }

    /**
     * A failed resume reports no active connection and drops the channels opened in
     * onSessionResuming.
     */
    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        Log.e(TAG, "onSessionResumeFailed")
        player.sendEvent(SetActiveConnection(ActiveConnection.NONE, null))
        handler.post {
            castMessageChannels.disconnectFromSession(session)
        }
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        castConnected(session)
    }

    /**
     * Channels are opened early without a connected callback; the SetActiveConnection event waits
     * for onSessionResumed.
     */
    override fun onSessionResuming(session: CastSession, sessionId: String) {
        Log.v(TAG, "onSessionResuming")
        handler.post {
            castMessageChannels.connectToSession(session)
        }
    }

    /**
     * Mirrors the resume failure path for channels opened in onSessionStarting.
     */
    override fun onSessionStartFailed(session: CastSession, error: Int) {
        Log.e(TAG, "onSessionStartFailed")
        player.sendEvent(SetActiveConnection(ActiveConnection.NONE, null))
        handler.post {
            castMessageChannels.disconnectFromSession(session)
        }
    }

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        Log.v(TAG, "onSessionStarted")
        castConnected(session)
    }

    /**
     * Early channel connection as in onSessionResuming; castConnected later sends the connection
     * event.
     */
    override fun onSessionStarting(session: CastSession) {
        Log.v(TAG, "onSessionStarting")
        handler.post {
            castMessageChannels.connectToSession(session)
        }
    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {
        Log.v(TAG, "onSessionSuspended")
    }

    /**
     * Returning true consumes the event; SETUP_VIEW and unknown types fall through to false so
     * other interceptors still see them.
     */
    override fun interceptEvent(type: String, payload: String): Boolean {
        when (type) {
            "CastMenu.requestActiveDiscovery" -> {
                // A payload that is not a JSON object of string values makes decodeFromString
                // throw out of this method.
                val params = Json.decodeFromString<Map<String, String>>(payload)
                // A missing knownCount becomes -1, which never equals the published count, so the
                // list is always re-sent. A non-numeric value makes toInt throw.
                val numberOfDevicesKnownToCore = params["knownCount"]?.toInt() ?: -1

                // For example, knownCount "3" with two published targets re-emits the map so the
                // core receives the current list.
                if (numberOfDevicesKnownToCore != publishedRoutes) {
                    Log.v(TAG, "number of devices mismatched (${params["knownCount"] ?: -1}, $publishedRoutes) - re-inject device list")
                    routesFlow.tryEmit(routes)
                }

                mediaRouteSelectorCC?.let {
                    Log.v("$TAG[CAST]", "start active discovery, ${params["knownCount"] ?: -1} known to core")
                    handler.post {
                        // Active scanning replaces the passive flag on the same callback until
                        // passive discovery or backgrounding sets it again.
                        mediaRouter.addCallback(
                            it,
                            this,
                            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN,
                        )
                    }
                }
                return true
            }
            "Player.SETUP_VIEW" -> {
                Log.v(TAG, "SETUP_VIEW - re-inject device list")
                routesFlow.tryEmit(routes)

                // Re-runs the connect path for a session that already exists when a view is set
                // up, so the new view learns the active connection.
                sessionManager?.let { sm ->
                    handler.post {
                        (sm.currentSession as? CastSession)?.let {
                            castConnected(it)
                        }
                    }
                }
            }
            "CastMenu.stopCasting" -> {
                // Clearing the pending route makes the coming onSessionEnded return to local
                // playback instead of connecting to another route.
                pendingRoute = null
                Log.v("$TAG[CAST]", "stop casting")
                handler.post {
                    // The disconnect message goes out before the session ends; the session is
                    // ended only if one exists, then the route is unselected.
                    castMessageChannels.sendDisconnectToSession()
                    if (sessionManager?.currentSession != null) {
                        sessionManager?.endCurrentSession(false)
                    }
                    mediaRouter.unselect(MediaRouter.UNSELECT_REASON_ROUTE_CHANGED)
                }
                return true
            }
            "CastMenu.selectCastTarget" -> {
                Log.v(TAG, "select target $payload")
                // Malformed selection payloads are logged and ignored, yet the event is still
                // consumed.
                val selectTarget: SelectTarget? = try {
                    format.decodeFromString<SelectTarget>(payload)
                } catch (e: Throwable) {
                    Log.e("[JSON]", "decoding failed, returning null", e)
                    null
                }
                // Target ids that are not in the route map are ignored.
                selectTarget?.target?.let { target ->
                    routes[target.id]?.let { route ->
                        handler.post {
                            // With no current session the route is selected directly; otherwise
                            // onSessionEnded selects it after the current session has ended.
                            if (sessionManager?.currentSession == null) {
                                mediaRouter.selectRoute(route.route)
                            } else {
                                // remember the route, it is selected once the current session has ended
                                pendingRoute = route.route
                                // disconnect from route, and then connect to new session
                                castMessageChannels.sendDisconnectToSession()
                                // Passing true also stops the receiver's casting before the
                                // switch.
                                sessionManager?.endCurrentSession(true)
                            }
                        }
                    }
                }
                return true
            }
            "CastMenu.requestPassiveDiscovery" -> {
                // Restores plain discovery on the same callback after an active scan.
                mediaRouteSelectorCC?.let {
                    Log.v("$TAG[CAST]", "start passive discovery")
                    handler.post {
                        mediaRouter.addCallback(
                            it,
                            this,
                            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
                        )
                    }
                }
                return true
            }
        }
        return false
    }
}
