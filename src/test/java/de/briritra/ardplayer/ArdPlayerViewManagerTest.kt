/*
 * Drives ArdPlayerView through ReactViewHarness. startPlayer creates the view, sets a collection
 * and plays back the page's handshake, after which commands, state updates, page events, volume
 * and settings are checked. command sends a command, idles the main looper and returns the last
 * script the web view evaluated. The second test pins how rates and seek intervals are mapped, how
 * config commands translate, that unknown commands throw, and that a new player config rebuilds
 * the player's views.
 */
package de.briritra.ardplayer

import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.JavaOnlyArray
import de.briritra.ardplayer.lib.ARDPlayerSettingsHandler
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.SettingsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ArdPlayerViewManagerTest : ReactViewHarness<ArdPlayerView>("ArdPlayerView", 7) {
    private fun command(name: String, vararg args: Any): String {
        manager.receiveCommand(view, name, JavaOnlyArray.of(*args))
        // Idles first, so the returned lastScript reflects this command.
        shadowOf(Looper.getMainLooper()).idle()
        return lastScript
    }

    /** Props create the player and hand both configs to the page, which then initialises the JS player. */
    private fun startPlayer() {
        createView("playerConfig", playerConfig, "mediaCollection", "")
        // An empty collection creates no player.
        assertNull(view.playerView)
        setProps("mediaCollection", mediaCollection)
        // The player page must come from the appassets host, at the path the regex allows.
        assertTrue(shadowOf(webView).lastLoadedUrl.matches(Regex("https://appassets.androidplatform.net/assets/player/chrome\\d+/index.html")))

        page("pageLoaded")
        waitFor("the create script") { lastScript.contains("new ardplayer.Player") }
        // The player config reaches the create script as JSON in the constant pc.
        assertTrue(lastScript.contains("const pc = {\"generic\":{\"isAutoplay\":true},\"pluginData\":{}};"))
        assertTrue(lastScript.contains("\"meta\":{\"title\":\"Clip\""))
        // The two unlock calls and isInitialised finish the handshake before any command is sent.
        page("unlockRecreateLock", "create")
        page("unlockReconfigureLock", "create")
        page("updateStateBool", "isInitialised", true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun propsCommandsStateAndEventsFlowBetweenJsAndThePage() {
        startPlayer()

        assertTrue(command("play").contains("jsPlayer.play()"))
        assertTrue(command("pause").contains("jsPlayer.pause()"))
        assertTrue(command("seekTo", 12.5).contains("jsPlayer.seekTo(12.5)"))
        assertTrue(command("setPlaybackRate", 1.5).contains("jsPlayer.setPlaybackRate(1.5)"))
        // The script takes the two intervals in the reverse order of the command's arguments.
        assertTrue(command("setSeekIntervals", 15, 30).contains("jsPlayer.setSeekIntervals(30, 15)"))

        page("updateStateBool", "isPlaying", true)
        page("updateStateDouble", "currentTime", 12.5)
        page("updateStateDouble", "duration", 60.0)
        // The wait is for the last stateEvent to carry duration 60; that same event also holds the
        // earlier isPlaying and currentTime.
        waitFor("the state events") { events("stateEvent").lastOrNull()?.getDouble("duration") == 60.0 }
        val state = events("stateEvent").last()
        assertEquals(true, state.getBoolean("isPlaying"))
        assertEquals(12.5, state.getDouble("currentTime"), 0.0)
        assertEquals(60.0, state.getDouble("duration"), 0.0)

        page("emitEvent", "Player.EVENT_PLAY_STREAM", """{"type":"Player.EVENT_PLAY_STREAM","x":1}""")
        waitFor("the player event") { events("playerEvent").isNotEmpty() }
        assertEquals("Player.EVENT_PLAY_STREAM", events("playerEvent").single().getString("type"))
        // The payload is passed on as the page's raw JSON string.
        assertEquals("""{"type":"Player.EVENT_PLAY_STREAM","x":1}""", events("playerEvent").single().getString("payload"))

        // volume: the page sets and reads the system volume in percent, system changes reach the page
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // Volume is a percentage of the stream maximum, here 15: 50% gives 7.5, stored as 7, and
        // reading it back gives 7 / 15 × 100 ≈ 46.67.
        page("setVolume", 50f)
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(700f / 15, page("getVolume") as Float, 0.01f)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)
        // Notifying the music volume settings URI makes the player report 15 of 15 to the page as
        // volume 100.0.
        RuntimeEnvironment.getApplication().contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        waitFor("the volume update") { lastScript.contains("type: 'Player.EXTERNAL_VOLUME_UPDATE', volume: 100.0, muted: false") }

        // settings: the page's change reaches the settings handler, which syncs it back into a player
        val received = mutableListOf<Pair<MediaType, SettingsStorage>>()
        val settingsHandler = object : ARDPlayerSettingsHandler {
            override fun onSettingsChanged(media: MediaType, data: SettingsStorage) {
                received += media to data
                // Syncing back goes through updateSettings on the same player.
                view.playerView!!.updateSettings(media, data)
            }
        }
        view.playerView!!.playerSettingsHandler = settingsHandler
        page("onSettingsChanged", "video", """{"SUBTITLE_ENABLED":true}""")
        shadowOf(Looper.getMainLooper()).idle()
        // "video" maps to MediaType.VIDEO, and SUBTITLE_ENABLED maps to subtitleEnabled.
        assertEquals(MediaType.VIDEO to SettingsStorage(subtitleEnabled = true), received.single())
        // The media type reaches the script as a JSON string inside single quotes.
        assertTrue(lastScript.contains("ardplayer.SettingsStorageSync.updateSettings('\"video\"', {\"SUBTITLE_ENABLED\":true})"))
    }

    @Test
    fun commandTableMapsRatesAndIntervalsToTheirStepsAndRejectsUnknownCommands() {
        startPlayer()

        assertTrue(command("setPlaybackRate", 0.25).contains("jsPlayer.setPlaybackRate(0.25)"))
        // 0.25 is kept, while 1.1 becomes 1.0.
        assertTrue(command("setPlaybackRate", 1.1).contains("jsPlayer.setPlaybackRate(1.0)"))
        // 45 becomes 10 while 90 is kept, again in reversed order.
        assertTrue(command("setSeekIntervals", 45, 90).contains("jsPlayer.setSeekIntervals(90, 10)"))
        assertTrue(command("setForceButtonHidden", "FullscreenButton", true).contains("jsPlayer.setForceButtonHidden(\"FullscreenButton\", true)"))
        assertTrue(command("showControls").contains("jsPlayer.viewCtrl.setOver()"))
        // allowFullscreen false hides the fullscreen button with the same call that
        // setForceButtonHidden makes.
        assertTrue(command("setConfig", "allowFullscreen", "false").contains("jsPlayer.setForceButtonHidden(\"FullscreenButton\", true)"))
        val accessible = command("setConfig", "isAccessible", "true")
        assertTrue(accessible.contains("jsPlayer.setForceControlsVisible(true)"))
        // A blank isAccessible value yields the same script as "true".
        assertEquals(accessible, command("setConfig", "isAccessible", " "))
        // An unknown command throws at once.
        assertThrows(IllegalArgumentException::class.java) { manager.receiveCommand(view, "rewind", JavaOnlyArray()) }

        // a new config for the initialised player builds its view hierarchy afresh
        val removed = mutableListOf<View>()
        view.playerView!!.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {}
            override fun onChildViewRemoved(parent: View, child: View) { removed += child }
        })
        command("setPlayerConfig", """{"generic":{"isAutoplay":false},"pluginData":{}}""")
        // ReflectionHelpers reads the private playbackView field at each check, and the wait ends
        // once that view has been removed from the player.
        waitFor("the playback view rebuilt") { removed.contains(ReflectionHelpers.getField<View?>(view.playerView, "playbackView")) }
    }
}
