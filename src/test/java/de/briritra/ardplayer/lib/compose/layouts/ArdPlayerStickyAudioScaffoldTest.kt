/*
 * Checks that ArdPlayerStickyAudioScaffold shows both its content and the player, and that the
 * sheet state follows the page's REQUEST_STICKY_SHEET_STATE events. The page is told the sheet's
 * position through setNativeSheetProgress. An upward drag expands the sheet only while the page is
 * not preventing native scrolling. Each page call sleeps for the background thread and then
 * settles, which runs the looper and draws the window so that Compose lays out what the state
 * change moved.
 */
package de.briritra.ardplayer.lib.compose.layouts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.viewinterop.AndroidView
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.ArdPlayerViewModel
import de.briritra.ardplayer.pageCall
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's part is played by calling the player's "controller" interface as the page would. */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerStickyAudioScaffoldTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val viewModel = ArdPlayerViewModel(activity.application)
    private val player = viewModel.playerInstance
    /**
     * A getter, so every read sees the controller's current state; the !! requires the scaffold to
     * be composed first.
     */
    private val sheetState get() = viewModel.layoutController!!.currentLayoutState

    /** Robolectric draws no frames, and Compose lays out what a state change moved as it draws: the test draws them. */
    private fun settle() = repeat(2) {
        // One second of idle time lets sheet animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Drawing the decor view into a 1×1 bitmap forces the layout and draw pass. The second
        // round lays out whatever the first pass changed.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    private fun page(method: String, vararg args: Any) {
        pageCall(player.webView, method, *args)
        Thread.sleep(50) // events go through the player's background thread
        settle()
    }

    /**
     * Wraps the state name in the event's JSON, for example {"state":"collapsed"}.
     */
    private fun requestSheet(state: String) =
        page("emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"$state"}""")

    /** A finger moves up across the screen's middle. */
    private fun dragUp(root: View) {
        // The finger goes down 20 px above the bottom edge and makes ten moves, 16 ms apart and 60
        // px up each. It lifts at 200 ms, 600 px above where it started.
        val start = SystemClock.uptimeMillis()
        val x = root.width / 2f
        val y = root.height - 20f
        root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        for (step in 1..10) {
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16, MotionEvent.ACTION_MOVE, x, y - step * 60f, 0))
        }
        root.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, x, y - 600f, 0))
        settle()
    }

    @Test
    fun scaffoldShowsContentAndTheSheetThatThePageMovesAndTheUserDrags() {
        val content = TextView(activity).apply { text = "content" }
        activity.setContent {
            ArdPlayerStickyAudioScaffold(model = viewModel) { AndroidView({ content }) }
        }
        settle()
        assertTrue(content.isAttachedToWindow)
        assertTrue(player.isAttachedToWindow)
        assertEquals(ArdPlayerLayoutState.HIDDEN, sheetState)

        // The page first reports itself initialised, as it would before it asks for sheet states.
        page("updateStateBool", "isInitialised", true)
        requestSheet("collapsed")
        assertEquals(ArdPlayerLayoutState.COLLAPSED, sheetState)
        assertEquals(View.VISIBLE, player.visibility)
        // Collapsed is reported to the page as progress 0.0 and expanded as 100.0.
        assertEquals("setNativeSheetProgress(0.0)", shadowOf(player.webView).lastEvaluatedJavascript)

        requestSheet("expanded")
        assertEquals(ArdPlayerLayoutState.EXPANDED, sheetState)
        assertEquals("setNativeSheetProgress(100.0)", shadowOf(player.webView).lastEvaluatedJavascript)

        requestSheet("collapsed")
        // While the page prevents native scrolling for "menu", the same drag that later expands
        // the sheet leaves it collapsed.
        page("setPreventNativeScroll", true, "menu")
        val root = activity.window.decorView
        dragUp(root)
        assertEquals(ArdPlayerLayoutState.COLLAPSED, sheetState)

        page("setPreventNativeScroll", false, "menu")
        dragUp(root)
        assertEquals(ArdPlayerLayoutState.EXPANDED, sheetState)

        requestSheet("hidden")
        assertEquals(ArdPlayerLayoutState.HIDDEN, sheetState)
        // When hidden, the player is made INVISIBLE and stays attached.
        assertEquals(View.INVISIBLE, player.visibility)
    }
}
