/*
 * Tests ArdPlayer composed with ArdPlayerBackgroundServiceViewModel through one whole binding
 * lifecycle. The service is created first and its binder registered, so that when the view model
 * binds, Robolectric delivers that binder once the looper idles. Until then the fallback content
 * is shown; afterwards the binder's player replaces it. Playback driven through the page must put
 * the service in the foreground with an ongoing notification. Stopping ends the foreground state,
 * clearing the view model unbinds, and the service's onUnbind stops it. Every step depends on the
 * one before it, so the order must be kept.
 */
package de.briritra.ardplayer.lib

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import de.briritra.ardplayer.call
import de.briritra.ardplayer.lib.compose.ArdPlayer
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.pageCall
import de.briritra.ardplayer.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The test plays the system's part in binding (Robolectric hands the service's binder to the connection, and
 * the test calls the service's onUnbind) and the page's part through the player's "controller" interface.
 */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerBackgroundServiceViewModelTest {
    /**
     * Runs every message already queued on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun page(player: ExoArdPlayer, method: String, vararg args: Any): Any? = pageCall(player.webView, method, *args)

    @Test
    fun showsFallbackUntilTheServiceIsBoundThenItsPlayerWhichPlaysInTheForegroundUntilStoppedAndUnbound() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = Intent(app, ArdPlayerService::class.java)
        // The service is created directly, so the test holds its instance and can inspect
        // foreground and stop state through its shadow.
        val service = Robolectric.buildService(ArdPlayerService::class.java, intent).create().get()
        val binder = service.onBind(intent) as ArdPlayerService.VideoServiceBinder
        // Any bindService call for this component now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ArdPlayerService::class.java), binder)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val backgroundViewModel = ViewModelProvider(activity)[ArdPlayerBackgroundServiceViewModel::class.java]
        val fallback = TextView(activity).apply { text = "waiting for the player" }
        activity.setContent {
            ArdPlayer(backgroundViewModel = backgroundViewModel, content = { AndroidView({ fallback }) }, useChromecast = false)
        }
        // Before the looper idles, the binding is only requested: the fallback is attached and
        // exactly one connection has been recorded.
        assertTrue(fallback.isAttachedToWindow)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)

        // Idling delivers onServiceConnected. The view model then exposes the binder's player, and
        // the composable swaps it in for the fallback.
        idle()
        val player = binder.playerInstance
        assertSame(player, backgroundViewModel.viewModel.value!!.playerInstance)
        assertTrue(player.isAttachedToWindow)
        assertFalse(fallback.isAttachedToWindow)

        // the page plays a clip
        player.setConfig(
            PlayerConfig.decodeFromString("""{"generic":{"isAutoplay":true},"pluginData":{}}"""),
            MediaCollection.decodeFromString("""{"id":"2","streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp4",
                "mimeType":"video/mp4","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}""")
        )
        idle()
        page(player, "pageLoaded")
        // Only once the create script has been sent does the page answer both 'create' locks and
        // report itself initialised.
        waitFor("the create script") { shadowOf(player.webView).lastEvaluatedJavascript.contains("new ardplayer.Player") }
        page(player, "unlockRecreateLock", "create")
        page(player, "unlockReconfigureLock", "create")
        page(player, "updateStateBool", "isInitialised", true)
        // Taking the ExoPlayer element activates the media session; idling lets that work finish
        // before metadata is handed over.
        val element = page(player, "getVideoView", "ExoPlayer")!!
        idle()
        call(element, "prepareMetadata", "Clip", "Show", "ARD", "2026-12-16")
        page(player, "updateStateBool", "isPlaying", true)
        // the paused notification comes first: the playing one is ongoing
        waitFor("the foreground service") { shadowOf(service).lastForegroundNotification!!.flags and Notification.FLAG_ONGOING_EVENT != 0 }
        // The foreground notification uses the media session's own notification ID.
        assertEquals(ArdPlayerMediaSessionImpl.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertFalse(shadowOf(service).isForegroundStopped)

        // playback stops, the view model goes and the system unbinds
        player.stop()
        idle()
        assertTrue(shadowOf(service).isForegroundStopped)
        // Clearing the store clears the view model, which must unbind: exactly one connection is
        // now recorded as unbound.
        activity.viewModelStore.clear()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // Only after the system-side unbind does the service stop itself.
        service.onUnbind(intent)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
