/*
 * Tests BoundedAnchoredDraggableState with no UI, on anchors EXPANDED 0, COLLAPSED 800 and HIDDEN
 * 1000. They check how settle weighs the 56 px positional threshold against the 125 velocity
 * threshold, that drags cannot pass the COLLAPSED bound, and how progressBetween clamps the
 * fraction. Coroutines run in runBlocking on a fake frame clock, so animations move forward by
 * fixed steps and never wait for real time.
 */
package de.briritra.ardplayer.lib.compose.modifiers

import android.os.Looper
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MonotonicFrameClock
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.ArdPlayerLayoutState.COLLAPSED
import de.briritra.ardplayer.lib.ArdPlayerLayoutState.EXPANDED
import de.briritra.ardplayer.lib.ArdPlayerLayoutState.HIDDEN
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sheet's anchors: EXPANDED at 0, COLLAPSED at 800, HIDDEN at 1000; drags stop at COLLAPSED. */
@RunWith(RobolectricTestRunner::class)
class BoundedAnchoredDraggableStateTest {
    /** Animations step 16 ms per frame. */
    private object Frames : MonotonicFrameClock {
        private var now = 0L
        /**
         * Each frame adds 16,000,000 ns and passes the running total, so a 300 ms tween ends after
         * 19 frames.
         */
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(16_000_000L.also { now += it }.let { now })
    }

    /** Snapshot writes wake Compose's main-thread dispatcher: its turn must run before Robolectric clears the looper. */
    @After
    fun runComposeDispatch() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * maxDragAnchor COLLAPSED bounds user drags. Anchors are set at once with the initial value,
     * so offset starts on that anchor.
     */
    private fun sheet(initial: ArdPlayerLayoutState = COLLAPSED) = BoundedAnchoredDraggableState(
        initialValue = initial,
        maxDragAnchor = COLLAPSED,
        positionalThreshold = { 56f },
        velocityThreshold = { 125f },
        animationSpec = tween(300),
    ).apply {
        updateAnchors(BoundedDraggableAnchors {
            at(EXPANDED, 0f)
            at(COLLAPSED, 800f)
            at(HIDDEN, 1000f)
        }, initial)
    }

    @Test
    fun settleKeepsShortDragsAndTakesLongOrFastOnesToTheNextAnchorButNeverPastTheDragBound() = runBlocking(Frames) {
        val state = sheet()
        // 800 − 40 = 760 is under the 56 px threshold and velocity is zero, so settle returns to
        // COLLAPSED.
        state.dispatchRawDelta(-40f)
        state.settle(0f)
        assertEquals(COLLAPSED, state.currentValue)
        assertEquals(800f, state.offset)

        // 800 − 100 = 700 passes the 56 px threshold toward EXPANDED.
        state.dispatchRawDelta(-100f)
        state.settle(0f)
        assertEquals(EXPANDED, state.currentValue)

        // 0 + 30 = 30 is under the positional threshold, but a velocity of 2000 is over 125, so
        // settle moves on to COLLAPSED.
        state.dispatchRawDelta(30f)
        state.settle(2000f)
        assertEquals(COLLAPSED, state.currentValue)

        // a drag below COLLAPSED is not taken, so the sheet cannot be dragged to HIDDEN
        assertEquals(0f, state.dispatchRawDelta(150f))
        state.settle(2000f)
        assertEquals(COLLAPSED, state.currentValue)
        assertEquals(800f, state.offset)
    }

    @Test
    fun progressBetweenAnchorsIsTheClampedFractionOfTheWay() = runBlocking(Frames) {
        // With no anchors set, the progress is 0.
        assertEquals(0f, BoundedAnchoredDraggableState(COLLAPSED, COLLAPSED, { 56f }, { 125f }, tween(300))
            .progressBetween(COLLAPSED, EXPANDED), 0f)
        val state = sheet(HIDDEN)
        assertEquals(0f, state.progressBetween(HIDDEN, COLLAPSED), 0f)
        state.snapTo(COLLAPSED)
        assertEquals(1f, state.progressBetween(HIDDEN, COLLAPSED), 0f)
        assertEquals(0f, state.progressBetween(COLLAPSED, EXPANDED), 0f)
        state.dispatchRawDelta(-200f)
        // 800 − 200 = 600 gives (800 − 600) / (800 − 0) = 0.25 of the way to EXPANDED.
        assertEquals(0.25f, state.progressBetween(COLLAPSED, EXPANDED), 0f)
        // The offset is already beyond COLLAPSED on the HIDDEN→COLLAPSED span, so the fraction
        // clamps at 1.
        assertEquals(1f, state.progressBetween(HIDDEN, COLLAPSED), 0f)
        // animateTo reaches HIDDEN at 1000 even though drags are bounded at COLLAPSED.
        state.animateTo(HIDDEN)
        assertEquals(1f, state.progressBetween(COLLAPSED, HIDDEN), 0f)
        // a drag that starts below the drag bound does not move the sheet
        assertEquals(0f, state.dispatchRawDelta(-100f), 0f)
    }
}
