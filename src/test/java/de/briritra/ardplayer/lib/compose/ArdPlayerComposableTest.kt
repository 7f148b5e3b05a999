package de.briritra.ardplayer.lib.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.briritra.ardplayer.lib.ArdPlayerEventHandler
import de.briritra.ardplayer.lib.ArdPlayerViewModel
import de.briritra.ardplayer.lib.PiPHandler
import de.briritra.ardplayer.pageCall
import de.briritra.ardplayer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The page's part is played by calling the player's "controller" interface as the page would. */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerComposableTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val viewModel = ArdPlayerViewModel(activity.application)

    private fun page(method: String, vararg args: Any): Any? = pageCall(viewModel.playerInstance.webView, method, *args)

    @Test
    fun composedPlayerShowsItsViewAndThePagesListOpensTheSheetWithIt() {
        activity.setContent { ArdPlayer(viewModel = viewModel, useChromecast = false) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewModel.playerInstance.isAttachedToWindow)

        page("emitEvent", "BSNative.setList", """{"type":"BSNative.setList","data":{"id":"dl-1","title":"Sprache","showBack":false,"children":[]}}""")
        page("emitEvent", "BSNative.BTM.reveal", "")
        waitFor("the sheet", 300) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Sprache", viewModel.bottomSheetDisplayList.value?.title)
        // held for the page until it is initialised
        val commands = ReflectionHelpers.getField<List<Pair<String, String>>>(viewModel.playerInstance, "commandBuffer")
        assertTrue(commands.contains("sendEvent" to "{type: 'BSNative.DisplayList.revealed'}"))
    }

    @Test
    fun handlersFallBackToTheEventHandlerAndTheSheetIsTheViewModel() {
        val pip = object : PiPHandler { override fun handlePiPRequest(active: Boolean) {} }
        val eventHandler = object : ArdPlayerEventHandler {
            override val pipHandler = pip
        }
        viewModel.playerEventHandler.value = eventHandler
        activity.setContent { ArdPlayer(viewModel = viewModel, useChromecast = false) }
        shadowOf(Looper.getMainLooper()).idle()

        val player = viewModel.playerInstance
        assertSame(eventHandler, player.playerCallbackHandler)
        assertSame(eventHandler, player.playerSettingsHandler)
        assertSame(viewModel, player.playerContextHandler!!.createBottomSheet())
        assertSame(pip, player.playerContextHandler!!.pipHandler)
    }
}
