/*
 * Drives the player view end to end under Robolectric: the page's side is played through pageCall
 * on the view's WebView, and what the native side tells the page is read back from the scripts
 * that RecordingShadowWebView recorded. Devices added to CastDeviceStandIn appear as MediaRouter
 * routes. The tests wait for those routes to reach the page via CastMenu.setCastTargets, pick one
 * with a CastMenu.selectCastTarget event, and answer the receiver's side through
 * ShadowCastSession.receive. Every test calls startPlayer first, because it builds the view,
 * answers the create script and marks the player initialised. Progress is only observed by polling
 * with waitFor, which moves the clock and drains the main looper.
 */
package de.briritra.ardplayer.lib.impl.cast

import android.os.IInterface
import android.os.Looper
import android.webkit.WebView
import androidx.core.view.children
import androidx.mediarouter.media.MediaRouter
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.NotificationAction
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.zennonor.MainActivity
import com.zennonor.standin.CastDeviceStandIn
import com.zennonor.standin.ReactHostStandIn
import com.zennonor.standin.ShadowCastSession
import com.zennonor.standin.ShadowRemoteMediaClient
import de.briritra.ardplayer.ArdPlayerView
import de.briritra.ardplayer.ArdPlayerViewManager
import de.briritra.ardplayer.RecordingShadowWebView
import de.briritra.ardplayer.pageCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The page's part is played by calling the player's "controller" interface and the CCPlayer element as the
 * page would; the receiver's part by the Cast device stand-in (answering on the message namespaces).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class CastMenuMediaRouterManagerTest {

    /**
     * Namespace of the player events handshake; assertions compare namespace and exact message
     * text as a pair, so the spacing in the expected JSON strings matters.
     */
    private val events = "urn:x-cast:de.briritra.ardplayer.caf.player-events"
    private val mcNamespace = "urn:x-cast:de.briritra.ardplayer.caf.media-collection"
    private val url = "https://example.org/a.mp4"
    /**
     * Passed to the view as its mediaCollection prop; its id mc1 is what the handshake test looks
     * for in the published setMediaCollection message, and its url is what the cast load request
     * must carry.
     */
    private val mediaCollection = """{"id":"mc1","streams":[{"kind":"main","media":[{"url":"$url",
        "mimeType":"video/mp4","audios":[{"kind":"standard","languageCode":"deu"}]}]}],
        "meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}"""

    /**
     * Assigned only in startPlayer; every getter below reads through it and throws if startPlayer
     * has not run.
     */
    private lateinit var view: ArdPlayerView
    /**
     * single() throws unless the player view has exactly one WebView child.
     */
    private val webView get() = view.playerView!!.children.filterIsInstance<WebView>().single()
    private val scripts get() = Shadow.extract<RecordingShadowWebView>(webView).scripts
    /**
     * Added devices show up among this router's routes, which select and the ordering test read.
     */
    private val router get() = MediaRouter.getInstance(view.context)

    private fun page(method: String, vararg args: Any): Any? = pageCall(webView, method, *args)

    /** Advances the clock step by step: idleFor would never end, as the view manager's frame callback re-posts itself. */
    private fun idle(ms: Long = 0) {
        // Moving the clock first makes messages due within ms runnable, so the following idle runs
        // them; with ms = 0 only work that is already due runs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives a condition up to 300 rounds of 50 ms, about 15 s of simulated time; the short real
     * sleep lets background threads post their work before the next round.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(300) {
            idle(50)
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    private fun startPlayer() {
        ShadowChoreographer.setPaused(true)
        // setup() takes MainActivity through create, start and resume, after which the
        // ReactHostStandIn context and view managers are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = ReactHostStandIn.viewManagers["ArdPlayerView"] as ArdPlayerViewManager
        // Creates the view with tag 7 and props given as JSON strings: autoplay on, empty plugin
        // data, and the collection above.
        view = manager.createView(7, ThemedReactContext(ReactHostStandIn.context!!, activity),
            ReactStylesDiffMap(JavaOnlyMap.of("playerConfig", """{"generic":{"isAutoplay":true},"pluginData":{}}""",
                "mediaCollection", mediaCollection)), null, null)
        // The create script is awaited only after pageLoaded; the two unlocks and isInitialised
        // then follow it as the page's answer, so later steps run against an initialised player.
        page("pageLoaded")
        waitFor("the create script") { scripts.any { it.contains("new ardplayer.Player") } }
        page("unlockRecreateLock", "create")
        page("unlockReconfigureLock", "create")
        page("updateStateBool", "isInitialised", true)
        idle()
    }

    /**
     * last throws if no target list has been sent yet, so it is only called after waiting for one.
     */
    private fun lastTargets() = scripts.last { it.contains("CastMenu.setCastTargets") }

    /**
     * Rebuilds the CastTarget the native side would send for this route, from the CastDevice in
     * the route's extras, and returns it as the page's selection; first throws while no route has
     * that name.
     */
    private fun select(label: String) {
        val route = router.routes.first { it.name == label }
        val target = CastTarget.forDevice(route, CastDevice.getFromBundle(route.extras))!!
        page("emitEvent", "CastMenu.selectCastTarget", """{"type":"CastMenu.selectCastTarget","target":${target.encode()}}""")
    }

    /**
     * Throws while no session has been started.
     */
    private fun session() = CastDeviceStandIn.currentSession()!!

    /** The receiver answers the media collection handshake: it has none yet. */
    private fun connect(label: String): ShadowCastSession {
        select(label)
        // The session counts as started once it has sent a message, so the receiver's reply below
        // has a session to reach.
        waitFor("the session") { CastDeviceStandIn.currentSession()?.sentMessages?.isNotEmpty() == true }
        // mc null tells the native side the receiver holds no collection; the handshake test
        // checks that the local one is then published.
        session().receive(mcNamespace, """{"type":"currentMediaCollection","mc":null}""")
        // The connection counts as made once the page is told of an active connection of type
        // chromecast.
        waitFor("the connection event") { scripts.any { it.contains("CastMenu.setActiveConnection") && it.contains("chromecast") } }
        return session()
    }

    /**
     * Keeps the first argument of each videoEventDispatcher call, the event name in single quotes
     * such as 'canplay', which is how the checks below spell event names.
     */
    private fun mediaEvents() = scripts.filter { it.contains("videoEventDispatcher(") }
        .map { it.substringAfter("videoEventDispatcher(").substringBefore(",") }

    @Test
    fun castsThePlayedCollectionToTheDeviceAndHandsBackOnDisconnect() {
        startPlayer()
        // Checks the receiver application id and a 10_000 ms skip step configured for the media
        // notification.
        val options = CastContext.getSharedInstance(view.context).castOptions
        assertEquals("4F8B3C2A", options.receiverApplicationId)
        val notification = options.castMediaOptions!!.notificationOptions!!
        assertEquals(10_000L, notification.skipStepMs)
        // the actions provider is held behind Play services' binder interface: ask it as Play services would
        val provider = NotificationOptions::class.java.declaredFields.map { it.apply { isAccessible = true }.get(notification) }
            .filterIsInstance<IInterface>().single()
        // Picks the provider's single public no-argument method returning the given type: List
        // yields the notification actions, IntArray the compact view indices.
        fun ask(type: Class<*>) = provider.javaClass.methods.single { it.returnType == type && it.parameterCount == 0 }.apply { isAccessible = true }.invoke(provider)
        assertEquals(listOf("REWIND", "TOGGLE_PLAYBACK", "FORWARD", "STOP_CASTING"),
            (ask(List::class.java) as List<*>).map { (it as NotificationAction).action.substringAfterLast('.') })
        // Indices into the action list above: 1 is TOGGLE_PLAYBACK and 3 is STOP_CASTING, the two
        // shown in the compact notification.
        assertEquals(listOf(1, 3), (ask(IntArray::class.java) as IntArray).toList())

        // Adding a device makes its route appear; the wait below ends once a target list naming it
        // reaches the page.
        CastDeviceStandIn.addDevice("tv1", "Living Room", "Chromecast")
        waitFor("the targets") { scripts.any { it.contains("CastMenu.setCastTargets") && it.contains("Living Room") } }
        val session = connect("Living Room")
        // The player events handshake must have been sent on connecting, and the view must report
        // that it is casting.
        assertTrue(session.sentMessages.contains(events to """{ "type": "CONNECT_HANDSHAKE" }"""))
        assertTrue(view.playerView!!.isCasting)

        // the page switches to the CCPlayer element and drives it
        val element = page("getVideoView", "CCPlayer") as CCPlayerMediaElement
        element.prepareMetadata("Clip", "Sub", "ARD", "2024-05-01T10:00:00")
        element.addImage(640, "https://example.org/a.jpg")
        element.setMediaItem(url, "video/mp4", "Clip", 0.0, false, null)
        waitFor("the load") { mediaEvents().contains("'canplay'") }
        // The load request is a queue with a single item whose media must carry the collection's
        // url, title and image.
        val client = Shadow.extract<ShadowRemoteMediaClient>(session().getRemoteMediaClient())
        val media = client.loadRequest!!.queueData!!.items!!.single().media!!
        assertEquals(url, media.contentUrl)
        assertEquals("Clip", media.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("https://example.org/a.jpg", media.metadata!!.images.single().url.toString())

        element.pause()
        // takeLast(3) looks only at the latest events, so an older pause or play cannot end the
        // wait.
        waitFor("pause") { mediaEvents().takeLast(3).contains("'pause'") }
        assertFalse(element.isPlaying())
        element.play()
        waitFor("play") { mediaEvents().takeLast(3).contains("'play'") }
        assertTrue(element.isPlaying())
        // while the device plays, each progress update (every 500 ms) reaches the page as 'timeupdate'
        val before = mediaEvents().count { it == "'timeupdate'" }
        // Four 500 ms steps leave room for four progress updates; at least three are required.
        repeat(4) { idle(500) }
        assertTrue(mediaEvents().count { it == "'timeupdate'" } - before >= 3)
        element.pause()
        // Seeking while paused; one idle is enough for the position to read exactly 42.0 and for
        // 'progress' to be among the last three events.
        element.seekTo(42.0)
        idle()
        assertEquals(42.0, element.getCurrentPosition(), 0.0)
        assertTrue(mediaEvents().takeLast(3).contains("'progress'"))

        // ending the session hands playback back to the local player
        page("emitEvent", "CastMenu.stopCasting", "{}")
        waitFor("the disconnect") { scripts.any { it.contains("CastMenu.setActiveConnection") && it.contains("\"none\"") } }
        assertFalse(view.playerView!!.isCasting)
        assertTrue(session.sentMessages.contains(events to """{ "type": "DISCONNECT_HANDSHAKE" }"""))
        assertEquals("ExoPlayer", (page("getVideoView", "ExoPlayer") as de.briritra.ardplayer.lib.jsinterface.ArdPlayerMediaElement<*>).getControllerName())
    }

    @Test
    fun targetsAreCastDevicesOnlyAudioFirstThenByLabel() {
        startPlayer()
        // Added in the order B, A, then Kitchen without video output; the expected order Kitchen,
        // A TV, B TV puts audio-only devices first and sorts the rest by label, not by arrival.
        CastDeviceStandIn.addDevice("b", "B TV", "Chromecast")
        CastDeviceStandIn.addDevice("a", "A TV", "Chromecast")
        CastDeviceStandIn.addDevice("k", "Kitchen", "Nest Audio", videoOut = false)
        waitFor("three targets") { scripts.any { it.contains("CastMenu.setCastTargets") && it.contains("Kitchen") && it.contains("A TV") && it.contains("B TV") } }
        val targets = lastTargets()
        assertTrue(targets.indexOf("Kitchen") < targets.indexOf("A TV") && targets.indexOf("A TV") < targets.indexOf("B TV"))
        // The default route's id is absent, so the device's own route is never offered as a
        // target.
        assertFalse(targets.contains(router.defaultRoute.id))

        // Removing b produces a new target list without B TV that still holds A TV.
        CastDeviceStandIn.removeDevice("b")
        waitFor("the removal") { !lastTargets().contains("B TV") }
        assertTrue(lastTargets().contains("A TV"))
    }

    @Test
    fun selectingAnotherTargetWhileCastingEndsTheSessionAndConnectsTheNewOne() {
        startPlayer()
        CastDeviceStandIn.addDevice("a", "A TV", "Chromecast")
        CastDeviceStandIn.addDevice("b", "B TV", "Chromecast")
        waitFor("the targets") { scripts.any { it.contains("CastMenu.setCastTargets") && it.contains("B TV") } }
        val first = connect("A TV")

        // Selecting B TV while A TV is connected must end the first session and start a second
        // one.
        select("B TV")
        // Two sessions in all, with the current one connected.
        waitFor("the second session") { CastDeviceStandIn.sessions.size == 2 && session().isConnected() }
        assertEquals("b", session().getCastDevice().deviceId)
        assertTrue(first.isDisconnected())
        // The old session sends DISCONNECT_HANDSHAKE on the media collection namespace before it
        // is disconnected.
        assertTrue(first.sentMessages.contains(mcNamespace to """{ "type": "DISCONNECT_HANDSHAKE" }"""))
        assertTrue(router.selectedRoute.name == "B TV")
        // the switch is not reported as a disconnect
        assertFalse(scripts.any { it.contains("CastMenu.setActiveConnection") && it.contains("\"none\"") })

        // the new session ending on its own is a disconnect, with no new connection to the target
        CastContext.getSharedInstance(view.context).sessionManager.endCurrentSession(true)
        // An end not caused by a switch is reported to the page as "none".
        waitFor("the disconnect") { scripts.any { it.contains("CastMenu.setActiveConnection") && it.contains("\"none\"") } }
        // Half a second later there are still only two sessions, so nothing reconnected to the
        // target.
        idle(500)
        assertEquals(2, CastDeviceStandIn.sessions.size)
    }

    @Test
    fun handshakePublishesTheLocalCollectionToAnEmptyReceiverAndAnswersTheReceiversHandshake() {
        startPlayer()
        CastDeviceStandIn.addDevice("a", "A TV", "Chromecast")
        waitFor("the targets") { scripts.any { it.contains("CastMenu.setCastTargets") } }
        val session = connect("A TV")
        // After the receiver answered with no collection, the last media collection message
        // carries setMediaCollection with the local id mc1.
        assertTrue(session.sentMessages.contains(mcNamespace to """{ "type": "CONNECT_HANDSHAKE" }"""))
        val published = session.sentMessages.last { it.first == mcNamespace }.second
        assertTrue(published.contains("\"type\":\"setMediaCollection\"") && published.contains("\"id\":\"mc1\""))

        // A receiver's CONNECT_HANDSHAKE on the events namespace must produce exactly one reply
        // there, the same handshake, sent as the very last message.
        val before = session.sentMessages.count { it.first == events }
        session.receive(events, """{"type":"CONNECT_HANDSHAKE"}""")
        idle()
        assertEquals(before + 1, session.sentMessages.count { it.first == events })
        assertEquals(events to """{ "type": "CONNECT_HANDSHAKE" }""", session.sentMessages.last())
    }
}
