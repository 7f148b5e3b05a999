package de.briritra.ardplayer.lib.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.LiveData
import com.facebook.react.uimanager.ThemedReactContext
import com.zennonor.MainActivity
import com.zennonor.standin.ReactHostStandIn
import de.briritra.ardplayer.ArdPlayerView
import de.briritra.ardplayer.ArdPlayerViewManager
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.pageCall
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DisplayListBottomSheetFragmentTest {

    /**
     * Every Compose root created during the test lands here, including closed ones; nodes() later
     * keeps only the attached roots.
     */
    private val roots = mutableListOf<ViewRootForTest>()

    @After
    fun tearDown() {
        // The callback is global, so it is cleared to stop later tests from adding to this
        // instance's list.
        ViewRootForTest.onViewCreatedCallback = null
    }

    @Test
    fun pageListShowsAsSheetAndUserActionsGoBackToThePage() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // frames come only as the clock moves (the open select's popup asks for one on every frame)
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric clears the platform router after each test while androidx's global router keeps its own
        activity.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        val manager = ReactHostStandIn.viewManagers["ArdPlayerView"] as ArdPlayerViewManager
        val view = ArdPlayerView(ThemedReactContext(ReactHostStandIn.context!!, activity), manager)
        // playerView is only set once createPlayer has run, so the !! below depends on this order.
        view.createPlayer()
        val player = view.playerView!!
        val page = shadowOf(player.webView)
        // Each page call is followed by settle, so its effects are visible to the next assertion.
        fun pageCalls(method: String, vararg args: Any) {
            pageCall(player.webView, method, *args)
            settle(player)
        }
        pageCalls("pageLoaded")
        pageCalls("updateStateBool", "isInitialised", true)

        // a list that fails to decode shows nothing
        pageCalls("emitEvent", "BSNative.setList", """{"type":"BSNative.setList","data":{"id":"l1"""")
        pageCalls("emitEvent", "BSNative.BTM.reveal", "")
        assertNull(activity.supportFragmentManager.findFragmentByTag(DisplayListBottomSheetFragment.FRAGMENT_TAG))

        pageCalls("emitEvent", "BSNative.setList", LIST)
        pageCalls("emitEvent", "BSNative.BTM.reveal", "")
        // The cast fails the test if no sheet was added under the fragment tag.
        val sheet = activity.supportFragmentManager.findFragmentByTag(DisplayListBottomSheetFragment.FRAGMENT_TAG) as DisplayListBottomSheetFragment
        // revealed again while shown, the sheet stays as it is
        pageCalls("emitEvent", "BSNative.BTM.reveal", "")
        // The title, the heading, the button, the select's label and its selected value all show.
        assertTrue(listOf("Settings", "Quality", "Play", "Speed", "normal").all { node(it) != null })

        click(node("Play")!!)
        settle(player)
        // The last script is passed as the failure message, so a mismatch shows what the page
        // actually got.
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("""{"forId":"b1","type":"BSNative.DisplayList.click"}"""))

        click(node("Speed")!!)
        settle(player)
        // The "fast" option can be found only after the select is opened. As index 1, it is sent
        // as data "1".
        click(node("fast")!!)
        settle(player)
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("""{"forId":"s1","type":"BSNative.DisplayList.selectOption","data":"1"}"""))

        val slider = nodes().first { SemanticsActions.SetProgress in it.config }
        // Setting progress 7 on the slider sends "7.0", with isActive false.
        slider.config[SemanticsActions.SetProgress].action!!.invoke(7f)
        settle(player)
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("""{"forId":"sl1","type":"BSNative.DisplayList.valueChanged","data":"7.0","isActive":false}"""))

        pageCalls("emitEvent", "BSNative.updateNode", """{"listId":"l1","update":{"type":"button","pill":false,"primary":true,"content":"Stop","disabled":false,"id":"b1"}}""")
        // The update replaces node b1's content, so "Play" is gone and "Stop" shows.
        assertEquals(null to true, node("Play") to (node("Stop") != null))
        // a new list and an update to it, both before the main thread delivers: the update lands on the new list
        pageCall(player.webView, "emitEvent", "BSNative.setList", LIST.replace("Settings", "Options"))
        pageCalls("emitEvent", "BSNative.updateNode", """{"listId":"l1","update":{"type":"button","pill":false,"primary":true,"content":"Pause","disabled":false,"id":"b1"}}""")
        assertEquals(true to true, (node("Options") != null) to (node("Pause") != null))

        // The close control is found by its content description.
        click(node("close")!!)
        settle(player)
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("{type: 'BSNative.DisplayList.close'}"))

        // concealed and revealed again at once: the later conceal closes the new sheet
        pageCall(player.webView, "emitEvent", "BSNative.BTM.conceal", "")
        pageCalls("emitEvent", "BSNative.BTM.reveal", "")
        assertTrue(activity.supportFragmentManager.findFragmentByTag(DisplayListBottomSheetFragment.FRAGMENT_TAG).let { it != null && it !== sheet })
        pageCalls("emitEvent", "BSNative.BTM.conceal", "")
        assertNull(activity.supportFragmentManager.findFragmentByTag(DisplayListBottomSheetFragment.FRAGMENT_TAG))
        // the closed sheet's view no longer observes its list
        assertFalse(ReflectionHelpers.callInstanceMethod<LiveData<*>>(sheet, "getLiveDisplayList").hasObservers())
    }

    /** Lets the player's background thread and the main looper (dialog, composition, frames) run. */
    private fun settle(player: AbstractArdPlayer<*>) {
        // The private background handler is read by reflection so its looper can be drained.
        val background = AbstractArdPlayer::class.java.getDeclaredField("backgroundHandler").apply { isAccessible = true }.get(player) as Handler
        repeat(3) {
            shadowOf(background.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
    }

    private fun nodes(): List<SemanticsNode> {
        // Collects the node and all its descendants, parent before children.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Only roots still attached count, so nodes of closed dialogs are skipped.
        return roots.filter { (it.view.isAttachedToWindow) }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    }

    /** The node showing [text] or described by it. */
    private fun node(text: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
    }

    /** Clicks the node or its nearest clickable ancestor. */
    private fun click(node: SemanticsNode) {
        var current: SemanticsNode? = node
        // Climbs to the nearest ancestor with a click action; the !! below fails if there is none.
        while (current != null && SemanticsActions.OnClick !in current.config) current = current.parent
        current!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    companion object {
        /**
         * The ids l1, b1, s1 and sl1 are the ones the page events and the expected replies refer
         * to. The select's two values give index 1 for "fast", and the slider runs from 0 to 10.
         */
        private val LIST = """{"type":"BSNative.setList","data":{"id":"l1","title":"Settings","showBack":false,"children":[
            {"type":"h","level":1,"content":"Quality"},
            {"type":"button","pill":false,"primary":true,"content":"Play","disabled":false,"id":"b1"},
            {"type":"select","values":["normal","fast"],"enabled":[true,true],"showDisabledOptions":false,"selectedIndex":0,"content":"Speed","id":"s1"},
            {"type":"slider","min":0,"max":10,"initial":5,"content":"Volume","id":"sl1"}
        ]}}"""
    }
}
