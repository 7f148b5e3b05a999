/*
 * Tests what ArdPlayerView does beyond playback: the fullscreen overlay and its orientation, the
 * picture-in-picture parameters and their action, the per-frame layout callback, and relaying page
 * events as React events. Each test builds the view through the harness and adds it to the
 * activity's content view. It then drives the view from two sides: the page's JavaScript
 * interfaces through page(), and the view manager through setProps or receiveCommand. Because the
 * Choreographer is paused, results only appear as waitFor or idle move the main looper. The
 * startPlayer helper runs the page's start-up handshake so that commands reach the JS player.
 */
package de.briritra.ardplayer

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.util.Rational
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.zennonor.standin.ReactHostStandIn
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The jobs of the video view beyond playback, started by the page (its "controller" and tracking
 * interfaces called as the page would) or by JS (the view manager the React host stand-in created).
 */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerViewTest : ReactViewHarness<ArdPlayerView>("ArdPlayerView", 5) {
    // in the window, as React Native's root view holds it
    override fun createView(vararg props: Any) = super.createView(*props).also { activity.findViewById<ViewGroup>(android.R.id.content).addView(view) }

    /**
     * Events carry their data as a JSON string under "payload". Parsing it lets assertions compare
     * JSON elements, where object key order does not matter. A missing payload fails the test on
     * the `!!`.
     */
    private fun payload(event: ReadableMap) = Json.parseToJsonElement(event.getString("payload")!!)

    /**
     * Brings the player to the initialised state. The page reports it has loaded, and the unlocks
     * are only answered once the native side has sent the script asking for the 'create' recreate
     * lock. After that the page reports isInitialised, and the looper is drained so work queued by
     * these calls has run.
     */
    private fun startPlayer(vararg props: Any) {
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection, *props)
        page("pageLoaded")
        waitFor("the create script") { lastScript.contains("controller.unlockRecreateLock('create')") }
        page("unlockRecreateLock", "create")
        page("unlockReconfigureLock", "create")
        page("updateStateBool", "isInitialised", true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the view's private builder by reflection and builds it on every access, so each read
     * shows the params as they are at that moment.
     */
    private val pipParams: PictureInPictureParams
        get() = ReflectionHelpers.getField<PictureInPictureParams.Builder>(view, "pictureInPictureParamsBuilder").build()

    /** The PiP window's action: icon, title and the control type its broadcast carries. */
    private fun pipAction(): Triple<Int, CharSequence, Int>? {
        // Null when there is no action or more than one, so waits that compare against a Triple
        // simply keep trying.
        val action = pipParams.actions.singleOrNull() ?: return null
        // The control type comes from the intent saved in the PendingIntent's shadow, and is 0
        // when the extra is absent.
        return Triple(action.icon.resId, action.title, shadowOf(action.actionIntent).savedIntent.getIntExtra("control_type", 0))
    }

    @Test
    fun pageFullscreenMovesThePlayerIntoAnOverlayWithThePropsOrientation() {
        // Prop 2 is expected to become ActivityInfo value 1, portrait, by the rule the next test
        // checks.
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection, "fullscreenOrientationAndroid", 2)
        val player = view.playerView!!
        val orientationBefore = activity.requestedOrientation
        page("emitEvent", "super_fullscreen_activation", "")
        // The fullscreen event is handled asynchronously, so the test waits until the player view
        // has left the React view. Its new parent is an overlay placed directly in the activity's
        // content view.
        waitFor("fullscreen") { player.parent !== view }
        assertSame(activity.findViewById<View>(android.R.id.content), (player.parent as View).parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.supportActionBar?.let { assertFalse(it.isShowing) }

        // Leaving fullscreen must move the player back, restore the orientation captured before
        // entry, clear FLAG_FULLSCREEN and show the action bar again.
        page("emitEvent", "super_fullscreen_deactivation", "")
        waitFor("the view again") { player.parent === view }
        assertEquals(orientationBefore, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.supportActionBar?.let { assertTrue(it.isShowing) }
    }

    @Test
    fun orientationPropTakesTheActivityInfoValueOneBelowElseLandscape() {
        createView()
        // Worked rows: prop 0 gives UNSPECIFIED (-1), prop 1 gives LANDSCAPE (0), prop 9 gives
        // REVERSE_LANDSCAPE (8) and prop 15 gives LOCKED (14). So props 0 to 15 take the value one
        // below. Props 16 and -1 lie outside that range and fall back to LANDSCAPE.
        val table = mapOf(0 to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, 1 to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            2 to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 9 to ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            15 to ActivityInfo.SCREEN_ORIENTATION_LOCKED, 16 to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, -1 to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        table.forEach { (prop, orientation) ->
            setProps("fullscreenOrientationAndroid", prop)
            // The message names the prop, so a failing row can be identified.
            assertEquals("prop $prop", orientation, view.fullscreenOrientation)
        }
    }

    @Test
    fun setIsPipEntersPictureInPictureWithAnActionThatPausesThePlayer() {
        startPlayer("handlePipForAndroid", true)
        page("updateStateBool", "isPlaying", true)
        // The command is sent the way JS sends it: a name plus an argument array.
        manager.receiveCommand(view, "setIsPip", JavaOnlyArray.of(true))
        // Because isPlaying was reported true, the single action must be "Pause" once the activity
        // is in PiP mode.
        waitFor("picture in picture with a pause action") { activity.isInPictureInPictureMode && pipAction()?.second == "Pause" }
        assertEquals(Rational(16, 9), pipParams.aspectRatio)

        // Firing the action's PendingIntent delivers its broadcast. The view answers by evaluating
        // jsPlayer.pause() in the page.
        pipParams.actions.single().actionIntent.send()
        waitFor("the pause") { lastScript.contains("jsPlayer.pause()") }
    }

    @Test
    fun pipActionFollowsThePlayersState() {
        startPlayer("handlePipForAndroid", true)
        page("updateStateBool", "isPlaying", true)
        // Pause carries control type 2; play and replay both carry 1. Once isAtEnd is reported
        // while not playing, play becomes replay.
        waitFor("pause while playing") { pipAction() == Triple(R.drawable.ic_pause, "Pause", 2) }
        page("updateStateBool", "isPlaying", false)
        waitFor("play while paused") { pipAction() == Triple(R.drawable.ic_play, "Play", 1) }
        page("updateStateBool", "isAtEnd", true)
        waitFor("replay at the end") { pipAction() == Triple(R.drawable.ic_replay, "Replay", 1) }
        // with no current activity, as in the background, the action is kept for the next PiP entry
        ReactHostStandIn.context!!.onHostDestroy()
        page("updateStateBool", "isPlaying", true)
        waitFor("pause in the background") { pipAction() == Triple(R.drawable.ic_pause, "Pause", 2) }
    }

    /**
     * Choreographer queue index 1 holds animation callbacks. The count walks that queue's linked
     * list from mHead through next and keeps actions whose class name starts with
     * ArdPlayerViewManager's, which includes its nested and lambda classes. Since frames are
     * paused, posted callbacks stay in the queue and can be counted.
     */
    @Test
    fun viewIsLaidOutOnEveryFrameOnlyWhileInTheWindow() {
        createView()
        waitFor("the window") { view.isAttachedToWindow }
        fun layoutCallbacks(): Int {
            val animationQueue = ReflectionHelpers.getField<Array<Any>>(Choreographer.getInstance(), "mCallbackQueues")[1]
            return generateSequence(ReflectionHelpers.getField<Any?>(animationQueue, "mHead")) { ReflectionHelpers.getField(it, "next") }
                .count { ReflectionHelpers.getField<Any>(it, "action").javaClass.name.startsWith(ArdPlayerViewManager::class.java.name) }
        }
        val before = layoutCallbacks()
        val content = view.parent as ViewGroup
        content.removeView(view)
        // Detaching the view must remove exactly one callback, and reattaching must post exactly
        // one back.
        assertEquals(before - 1, layoutCallbacks())
        content.addView(view)
        assertEquals(before, layoutCallbacks())
    }

    @Test
    fun pageShareVariantAndRecommendationReachJs() {
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection)
        // Inside the raw string the body holds JSON escapes, which decode to B, a newline, C, a
        // backslash and D.
        val share = """{"link":"https://example.org/1","title":"T","subject":"S","body":"B\nC\\D","preview":"p.jpg"}"""
        page("emitEvent", "AddonNativeSharing.share", share)
        // the chooser starts on the page's thread once the event is out
        waitFor("the share event and its chooser") { events("shareEvent").isNotEmpty() && shadowOf(activity).peekNextStartedActivity() != null }
        // The relayed share event keeps the fields but renames preview to previewImg.
        assertEquals(Json.parseToJsonElement("""{"link":"https://example.org/1","title":"T","subject":"S","body":"B\nC\\D","previewImg":"p.jpg"}"""),
            payload(events("shareEvent").single()))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the link, a newline, then the decoded body.
        assertEquals("https://example.org/1\nB\nC\\D", send.getStringExtra(Intent.EXTRA_TEXT))

        // With doNotHandleShareMenu set, the event still reaches JS but no chooser is started.
        setProps("doNotHandleShareMenu", true)
        page("emitEvent", "AddonNativeSharing.share", share)
        waitFor("the second share event") { events("shareEvent").size == 2 }
        assertNull(shadowOf(activity).nextStartedActivity)

        page("emitEvent", "VariantSelector.select", """{"id":"ad\\1","title":"Audiodeskription","payload":"p1"}""")
        page("emitEvent", "AddonRecommendations.EVENT_TEASER_SELECT", """{"index":2,"id":"r3","timer":true,"payload":{"k":1}}""")
        waitFor("the choices") { events("variantSelectedEvent").isNotEmpty() && events("recommendationSelectedEvent").isNotEmpty() }
        assertEquals(Json.parseToJsonElement("""{"id":"ad\\1","title":"Audiodeskription","payload":"p1"}"""), payload(events("variantSelectedEvent").single()))
        // The recommendation is reshaped before relaying: timer becomes byTimer, and the payload
        // object is re-serialised into a JSON string under recommendationPayload. The variant
        // selection, by contrast, is relayed unchanged.
        assertEquals(Json.parseToJsonElement("""{"index":2,"id":"r3","byTimer":true,"recommendationPayload":"{\"k\":1}"}"""),
            payload(events("recommendationSelectedEvent").single()))
    }

    @Test
    fun pageTrackingCallsReachJsWithTheirData() {
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection)
        // Each tracking interface hands out its tracker object through getTracker, and the test
        // calls that object's methods as the page would.
        fun tracker(name: String) = call(shadowOf(webView).getJavascriptInterface(name), "getTracker")!!
        val agf = tracker("ARDPlayerAGFStringDelegate")
        call(agf, "ggPMPlay", "ard")
        call(agf, "dispose")
        val ati = tracker("ARDPlayerATIStringDelegate")
        call(ati, "sendPage", "navigation", """{"name":"Startseite","level2":"1"}""")
        call(ati, "richMediaAdd", """{"mediaLabel":"Clip"}""")
        call(ati, "dispose")
        val piano = tracker("ARDPlayerPianoStringDelegate")
        call(piano, "track", """{"type":"av.play","properties":{"av_content":"Clip"}}""")
        call(piano, "dispose")

        fun relayed(name: String) = events(name).map { it.getString("type") + " " + it.getString("payload") }
        // Each tracker's relayed events start with "init" and an empty payload. String arguments
        // are sent JSON-encoded, so "ard" arrives as "\"ard\"".
        assertEquals(listOf("init ", "ggPMPlay \"ard\"", "dispose "), relayed("nielsenEvent"))
        // sendPage upper-cases its first argument into type and wraps the second argument under
        // info.
        assertEquals(listOf("init ", """sendPage {"type":"NAVIGATION", "info":{"name":"Startseite","level2":"1"}}""",
            """richMediaAdd {"mediaLabel":"Clip"}""", "dispose "), relayed("atiEvent"))
        assertEquals(listOf("init", "track", "dispose"), events("pianoEvent").map { it.getString("type") })
        assertEquals(Json.parseToJsonElement("""{"type":"av.play","properties":{"av_content":"Clip"}}"""), payload(events("pianoEvent")[1]))
    }
}
