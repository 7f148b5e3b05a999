/*
 * Drives the ArdPlayer composable on an ArdPlayerViewModel, with the test playing the web page
 * through pageCall on the player's WebView. Each test sets the content, runs the main looper so
 * composition happens, and then inspects viewModel.playerInstance. The tests cover page events
 * that open the bottom sheet and queue a reply, handlers that come from the event handler and the
 * view model, and changed insets that reach the player. A last test checks that AccessibilityUtils
 * does not keep an observer alive.
 */
package de.briritra.ardplayer.lib.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.graphics.Insets
import de.briritra.ardplayer.lib.AccessibilityUtils
import de.briritra.ardplayer.lib.ArdPlayerEventHandler
import de.briritra.ardplayer.lib.ArdPlayerViewModel
import de.briritra.ardplayer.lib.PiPHandler
import de.briritra.ardplayer.pageCall
import de.briritra.ardplayer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.lang.ref.WeakReference
import java.time.Duration

/** The page's part is played by calling the player's "controller" interface as the page would. */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerComposableTest {
    /**
     * A fresh activity is built, created, started and resumed for every test instance, so the
     * tests share no player.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val viewModel = ArdPlayerViewModel(activity.application)

    private fun page(method: String, vararg args: Any): Any? = pageCall(viewModel.playerInstance.webView, method, *args)

    @Test
    fun composedPlayerShowsItsViewAndThePagesListOpensTheSheetWithIt() {
        activity.setContent { ArdPlayer(viewModel = viewModel, useChromecast = false) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewModel.playerInstance.isAttachedToWindow)

        // setList stores the list and reveal then shows it, so the sheet's title comes from this
        // event's data.
        page("emitEvent", "BSNative.setList", """{"type":"BSNative.setList","data":{"id":"dl-1","title":"Sprache","showBack":false,"children":[]}}""")
        page("emitEvent", "BSNative.BTM.reveal", "")
        // The events pass through the player's background thread, so the test polls until the
        // dialog is showing.
        waitFor("the sheet", 300) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Sprache", viewModel.bottomSheetDisplayList.value?.title)
        // held for the page until it is initialised
        val commands = ReflectionHelpers.getField<List<Pair<String, String>>>(viewModel.playerInstance, "commandBuffer")
        // The page never reported itself initialised, so the revealed reply waits in the private
        // command buffer instead of being evaluated.
        assertTrue(commands.contains("sendEvent" to "{type: 'BSNative.DisplayList.revealed'}"))
    }

    @Test
    fun handlersFallBackToTheEventHandlerAndTheSheetIsTheViewModel() {
        // The event handler overrides only pipHandler, and the assertions below show that the
        // player still uses it for callbacks and settings.
        val pip = object : PiPHandler { override fun handlePiPRequest(active: Boolean) {} }
        val eventHandler = object : ArdPlayerEventHandler {
            override val pipHandler = pip
        }
        // The handler is set before setContent, so the first composition already sees it.
        viewModel.playerEventHandler.value = eventHandler
        activity.setContent { ArdPlayer(viewModel = viewModel, useChromecast = false) }
        shadowOf(Looper.getMainLooper()).idle()

        val player = viewModel.playerInstance
        assertSame(eventHandler, player.playerCallbackHandler)
        assertSame(eventHandler, player.playerSettingsHandler)
        // createBottomSheet hands back the view model itself, which holds the bottom sheet's list.
        assertSame(viewModel, player.playerContextHandler!!.createBottomSheet())
        assertSame(pip, player.playerContextHandler!!.pipHandler)
    }

    @Test
    fun newInsetsReachThePlayer() {
        // Held in snapshot state, so reassigning insets recomposes ArdPlayer with the new value.
        var insets by mutableStateOf(WindowInsets(0, 0, 0, 0))
        activity.setContent { ArdPlayer(viewModel = viewModel, insets = insets, useChromecast = false) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        insets = WindowInsets(0, 24, 0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The private safeInsets field, read by reflection, shows that a top inset of 24 reached
        // the player unchanged.
        assertEquals(Insets.of(0, 24, 0, 0), ReflectionHelpers.getField<Insets>(viewModel.playerInstance, "safeInsets"))
    }

    @Test
    fun anAccessibilityObserverThatIsNeverRemovedIsNotKeptAlive() {
        var observer: AccessibilityUtils.AccessibilityStateCallback? = object : AccessibilityUtils.AccessibilityStateCallback {
            override fun accessibilityStateChanged(isActive: Boolean) {}
        }
        AccessibilityUtils.observeAccessibilityState(activity, observer!!)
        // Once the only strong reference is dropped, the loop runs up to 50 rounds of GC with 10
        // ms sleeps. If observeAccessibilityState held the observer strongly, the weak reference
        // would stay set.
        val reference = WeakReference(observer)
        observer = null
        repeat(50) { if (reference.get() != null) { System.gc(); Thread.sleep(10) } }
        assertNull(reference.get())
    }
}
