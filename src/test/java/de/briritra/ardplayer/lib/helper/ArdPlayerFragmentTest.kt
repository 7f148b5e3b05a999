/*
 * Tests ArdPlayerFragment set up from a bundle and from XML attributes. Flags must reach the
 * player and the saved state, and a cast flag must give the player a media router that sends found
 * devices to the page. Arguments set after the state is saved must merge into the existing ones.
 * In a CoordinatorLayout, a sticky fragment must get a BottomSheetBehavior that follows page
 * events. Each test adds the fragment with commitNow and reaches the ExoArdPlayer as the first
 * child of the fragment's view.
 */
package de.briritra.ardplayer.lib.helper

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zennonor.standin.CastDeviceStandIn
import de.briritra.ardplayer.RecordingShadowWebView
import de.briritra.ardplayer.lib.AbstractArdPlayer
import de.briritra.ardplayer.lib.ArdPlayerStickyAudioBehaviour
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.pageCall
import de.briritra.ardplayer.waitFor
import java.time.Duration
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ArdPlayerFragmentTest {
    /**
     * The controller is kept so that a test can pause and stop the activity later.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Decoding returns a nullable result, so !! fails the test at once if the JSON stops decoding.
     */
    private val pc = PlayerConfig.decodeFromString("""{"generic":{"isAutoplay":true},"pluginData":{}}""")!!
    private val mc = MediaCollection.decodeFromString("""{"id":"2","streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp3",
        "mimeType":"audio/mp3","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}""")!!

    /**
     * The container defaults to the activity's content view. The cast on the last line requires
     * the player to be the first child.
     */
    private fun add(fragment: ArdPlayerFragment, containerId: Int = android.R.id.content): ExoArdPlayer {
        activity.supportFragmentManager.beginTransaction().add(containerId, fragment).commitNow()
        return (fragment.requireView() as ViewGroup).getChildAt(0) as ExoArdPlayer
    }

    /**
     * Configs are compared through their JSON encoding, so values decoded separately count as
     * equal when their content is.
     */
    private fun json(pc: PlayerConfig) = Json.encodeToString(PlayerConfig.serializer(), pc)
    private fun json(mc: MediaCollection) = Json.encodeToString(MediaCollection.serializer(), mc)

    /**
     * The flag is private to AbstractArdPlayer, so reflection reads the field declared on that
     * class.
     */
    private fun allowsFullscreen(player: ExoArdPlayer) =
        AbstractArdPlayer::class.java.getDeclaredField("allowFullscreen").apply { isAccessible = true }.get(player) as Boolean

    private fun page(player: ExoArdPlayer, method: String, vararg args: Any) {
        pageCall(player.webView, method, *args)
        // Page events go through the background thread first, then one second of main-looper time
        // lets them take effect.
        Thread.sleep(50) // events go through the player's background thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun fragmentFromBundleHoldsAPlayerWithThatConfigThatAllowsFullscreen() {
        val fragment = ArdPlayerFragment().apply {
            arguments = ArdPlayerFragments.configureBundle(pc = pc, mc = mc, showFullscreen = true)
        }
        val player = add(fragment)
        assertEquals(json(pc), json(player.viewModelData.pc.value!!))
        assertEquals(json(mc), json(player.viewModelData.mc.value!!))
        assertTrue(allowsFullscreen(player))
    }

    @Test
    fun xmlAttributesSetTheFlags() {
        val fragment = ArdPlayerFragment()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.showFullscreenButton, "true")
            .addAttribute(R.attr.stickyAudioLayout, "true")
            .build()
        // Only showFullscreenButton and stickyAudioLayout are given. The saved state below shows
        // what the inflate step stored.
        fragment.onInflate(activity as Context, attrs, null) // the overload that the FragmentManager calls
        val saved = Bundle().also { fragment.onSaveInstanceState(it) }
        assertTrue(saved.getBoolean(ArdPlayerFragments.EXTRA_SHOW_FULLSCREEN))
        assertTrue(saved.getBoolean(ArdPlayerFragments.EXTRA_AUDIO_LAYOUT_STICKY))
        // No cast attribute was given, so the cast flag is saved as false.
        assertFalse(saved.getBoolean(ArdPlayerFragments.EXTRA_SHOW_CAST))
    }

    @Test
    @Config(shadows = [RecordingShadowWebView::class])
    fun castFlagFromBundleOrXmlGivesThePlayerTheCastMenu() {
        val fromBundle = add(ArdPlayerFragment().apply { arguments = ArdPlayerFragments.configureBundle(pc = pc, mc = mc, showCast = true) })
        val xmlFragment = ArdPlayerFragment()
        // The XML attribute is applied before the fragment is added, so the player is built with
        // the cast flag already set.
        xmlFragment.onInflate(activity as Context, Robolectric.buildAttributeSet().addAttribute(R.attr.showCastButton, "true").build(), null)
        val fromXml = add(xmlFragment)
        val withoutCast = add(ArdPlayerFragment().apply { arguments = ArdPlayerFragments.configureBundle(pc = pc, mc = mc, showCast = false) })
        shadowOf(Looper.getMainLooper()).idle() // the Cast context comes through the main executor
        CastDeviceStandIn.addDevice("tv1", "Living Room", "Chromecast")
        for (player in listOf(fromBundle, fromXml)) {
            // The page loads and reports itself initialised before the player can evaluate the
            // cast menu script.
            page(player, "pageLoaded")
            page(player, "updateStateBool", "isInitialised", true)
            waitFor("the targets") {
                // The recording shadow keeps every evaluated script, so the targets call is found
                // even after later scripts.
                Shadow.extract<RecordingShadowWebView>(player.webView).scripts.any { it.contains("CastMenu.setCastTargets") && it.contains("Living Room") }
            }
        }
        // A fragment without the cast flag gets no media router manager.
        assertNull(withoutCast.mediaRouterManager)
    }

    @Test
    fun argumentsSetAfterTheStateIsSavedAreMergedIntoTheFragmentsArguments() {
        val fragment = ArdPlayerFragment().apply {
            arguments = ArdPlayerFragments.configureBundle(pc = pc, mc = mc, showFullscreen = true)
        }
        val player = add(fragment)
        // Stopping the activity saves the fragment's state. The new bundle carries only showCast,
        // and the checks show it is merged, not substituted.
        controller.pause().stop()
        fragment.arguments = ArdPlayerFragments.updateBundle(Bundle(), showCast = true)

        val arguments = fragment.requireArguments()
        assertTrue(arguments.getBoolean(ArdPlayerFragments.EXTRA_SHOW_CAST))
        // absent from the new bundle, so kept from the fragment's own values
        assertTrue(arguments.getBoolean(ArdPlayerFragments.EXTRA_SHOW_FULLSCREEN))
        // The player config from the first bundle is still in the merged arguments.
        assertEquals(json(pc), arguments.getString(ArdPlayerFragments.EXTRA_PC))
        // The existing player keeps its fullscreen permission after the merge.
        assertTrue(allowsFullscreen(player))
    }

    @Test
    fun stickyFragmentInACoordinatorLayoutGetsABehaviourThatFollowsThePage() {
        // The coordinator needs an id so the transaction can name it as the container.
        val coordinator = CoordinatorLayout(activity).apply { id = 4711 }
        activity.setContentView(coordinator)
        val fragment = ArdPlayerFragment().apply {
            arguments = ArdPlayerFragments.configureBundle(pc = pc, mc = mc, stickyAudioPlayer = true)
        }
        val player = add(fragment, coordinator.id)
        // Idling lets the view attach, so its layout params carry the behaviour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val behaviour = (fragment.requireView().layoutParams as CoordinatorLayout.LayoutParams).behavior
            as ArdPlayerStickyAudioBehaviour<*>
        // Identity check: the player's layout controller is the very behaviour set on the view.
        assertTrue(player.layoutController === behaviour)

        page(player, "updateStateBool", "isInitialised", true)
        page(player, "emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"collapsed"}""")
        // Page state names map onto BottomSheetBehavior states: collapsed, expanded and hidden.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behaviour.state)
        page(player, "emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"expanded"}""")
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behaviour.state)
        page(player, "setPreventNativeScroll", true, "menu")
        // Preventing native scrolling turns off dragging on the behaviour.
        assertFalse(behaviour.isDraggable)
        page(player, "emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"hidden"}""")
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behaviour.state)
        // the behaviour reports the sheet's position to the page
        assertTrue(shadowOf(player.webView).lastEvaluatedJavascript.startsWith("setNativeSheetProgress("))
    }
}
