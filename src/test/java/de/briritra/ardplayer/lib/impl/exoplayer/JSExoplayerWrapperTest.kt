/*
 * Tests JSExoplayerWrapper inside ExoArdPlayer under Robolectric, against a real local HTTP server
 * that serves a generated WAV tone. The element from getVideoView is driven as the page would
 * drive it, and its events are read from the scripts recorded by RecordingShadowWebView. setUp
 * starts the server, builds an activity and player, sets a config and a collection pointing at the
 * server, then answers the create script with the unlock and isInitialised calls; tearDown
 * releases ExoPlayer resources and stops the server. The tests cover playback and error events,
 * the track selection parameters, live time arithmetic against a proxied ExoPlayer, and calls
 * arriving from a thread other than main.
 */
package de.briritra.ardplayer.lib.impl.exoplayer

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import de.briritra.ardplayer.RecordingShadowWebView
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.pageCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * The page's part is played by calling the player's "controller" interface and the media element it
 * hands out, as the page would; the events the element sends back are the scripts evaluated in the WebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class JSExoplayerWrapperTest {

    /**
     * Assigned in setUp before any test runs.
     */
    private lateinit var player: ExoArdPlayer
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String

    private val scripts get() = Shadow.extract<RecordingShadowWebView>(player.webView).scripts
    /**
     * Keeps the first argument of each videoEventDispatcher call, the event name in single quotes.
     */
    private val events get() = scripts.filter { it.contains("videoEventDispatcher(") }
        .map { it.substringAfter("videoEventDispatcher(").substringBefore(",") }
    /**
     * The cast throws if the current media element is not a JSExoplayerWrapper.
     */
    private val wrapper get() = player.currentMediaElement as JSExoplayerWrapper

    /** Two seconds of a 440 Hz tone, 8 kHz 16 bit mono WAV. */
    private fun tone(): ByteArray {
        // 16_000 samples at 8000 Hz give 2 s; the buffer is the 44 byte WAV header plus 32_000
        // bytes of 16 bit samples.
        val samples = 16_000
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVEfmt ".toByteArray())
            // Standard fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, byte rate 8000 × 2
            // = 16_000, block align 2, 16 bits per sample.
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
            // Sample i is sin(2π·440·i/8000) scaled to ±8000, well inside the 16 bit range; i = 0
            // gives 0.
            for (i in 0 until samples) putShort((sin(i * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort())
        }.array()
    }

    private fun page(method: String, vararg args: Any): Any? = pageCall(player.webView, method, *args)

    /** Runs the main looper and lets the clock move, so ExoPlayer's own threads get on. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 1000 rounds of 20 ms, about 20 s of simulated time; runCatching counts a condition
        // that throws as not yet met.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(condition).getOrDefault(false)) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        // The failure message lists every event seen, to show how far playback got.
        fail("timed out waiting for $what - events: $events")
    }

    @Before
    fun setUp() {
        val wav = tone()
        // Port 0 lets the system choose a free port, read back into baseUrl below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                if (exchange.requestURI.path == "/tone.wav") {
                    exchange.responseHeaders.add("Content-Type", "audio/wav")
                    exchange.sendResponseHeaders(200, wav.size.toLong())
                    // The declared length equals the body size, so the client reads the whole WAV.
                    exchange.responseBody.use { it.write(wav) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                }
            }
            start()
        }
        baseUrl = "http://127.0.0.1:${server.address.port}"

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Set as the activity's content so the player and its WebView are attached to a window.
        player = ExoArdPlayer(activity).also { activity.setContentView(it) }
        // Autoplay is off, so playback starts only when a test calls play().
        player.setConfig(
            PlayerConfig.decodeFromString("""{"generic":{"isAutoplay":false},"pluginData":{}}"""),
            MediaCollection.decodeFromString("""{"id":"1","streams":[{"kind":"main","media":[{"url":"$baseUrl/tone.wav",
                "mimeType":"audio/wav","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Tone","images":[{"kind":"preview","url":"$baseUrl/cover.jpg"}]}}""")
        )
        shadowOf(Looper.getMainLooper()).idle()
        page("pageLoaded")
        // Unlike the cast test, only the last evaluated script is checked here.
        waitFor("the create script") { shadowOf(player.webView).lastEvaluatedJavascript?.contains("new ardplayer.Player") == true }
        page("unlockRecreateLock", "create")
        page("unlockReconfigureLock", "create")
        page("updateStateBool", "isInitialised", true)
    }

    @After
    fun tearDown() {
        (player.currentMediaElement as? JSExoplayerWrapper)?.releaseExoPlayerResources()
        server.stop(0)
    }

    @Test
    fun thePageLoadsPlaysPausesSeeksAndStopsAServedFileAndAMissingOneReportsAnError() {
        val element = page("getVideoView", "ExoPlayer") as WeakExoArdPlayerMediaElement
        // Robolectric's AudioTrack takes all audio at once: without the audio output the position runs with the clock
        wrapper.exoPlayer!!.trackSelectionParameters = wrapper.exoPlayer!!.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        element.setMediaItem("$baseUrl/tone.wav", "audio/wav", "Tone", 0.0, false)
        element.load()
        // The duration of 2.0 s follows from 16_000 samples at 8 kHz.
        waitFor("metadata and canplay") { events.containsAll(listOf("'loadedmetadata'", "'durationchange'", "'canplay'")) }
        assertEquals(2.0, element.getDuration(), 0.01)
        assertTrue(events.contains("'exoAudio'"))

        element.play()
        // With audio output disabled, the position advances with the simulated clock moved inside
        // waitFor.
        waitFor("the position to advance") { element.getCurrentPosition() > 0.3 }
        assertTrue(element.isPlaying())
        assertTrue(events.containsAll(listOf("'play'", "'timeupdate'")))

        element.pause()
        waitFor("the pause") { !element.isPlaying() }
        // Each run moves the clock 10 × 50 ms = 500 ms while draining the main looper.
        val runClock = { repeat(10) { ShadowSystemClock.advanceBy(Duration.ofMillis(50)); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        runClock() // the playback thread settles on the paused position
        val pausedAt = element.getCurrentPosition()
        runClock()
        // After another 500 ms the paused position must be unchanged, with zero tolerance.
        assertEquals(pausedAt, element.getCurrentPosition(), 0.0)
        assertTrue(events.contains("'pause'"))

        // 1.5 s lies inside the 2 s tone, so the seek completes and 'seeked' is sent.
        element.seekTo(1.5)
        waitFor("the seek") { events.contains("'seeked'") }
        assertEquals(1.5, element.getCurrentPosition(), 0.01)

        element.setPlaybackSpeed(1.5f)
        assertEquals(1.5f, element.getPlaybackSpeed())

        // After stop and one idle, the element is not playing and the wrapper reports isStopped.
        element.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(element.isPlaying())
        assertTrue(wrapper.isStopped)

        // a stream that does not exist reports an error instead of playing
        element.setMediaItem("$baseUrl/missing.wav", "audio/wav", "Missing", 0.0, false)
        element.load()
        element.play()
        waitFor("the error") { events.contains("'error'") }
        assertFalse(element.isPlaying())
    }

    @Test
    fun audioVideoAndSubtitleChoicesBecomeTheTrackSelection() {
        val element = page("getVideoView", "ExoPlayer") as WeakExoArdPlayerMediaElement
        // A lambda so each check reads the current parameters rather than a stale copy.
        val params = { wrapper.exoPlayer!!.trackSelectionParameters }

        // The language "deu" reaches ExoPlayer as "de", while currentAudio keeps both values as
        // given even though no track has that label.
        element.selectAudio("deu", "no-such-track")
        assertEquals(listOf("de"), params().preferredAudioLanguages)
        assertEquals(TrackSelection("deu", "no-such-track"), wrapper.currentAudio)
        // An empty language clears the preference and leaves currentAudio unconfigured.
        element.selectAudio("", null)
        assertTrue(params().preferredAudioLanguages.isEmpty())
        assertFalse(wrapper.currentAudio.isConfigured())

        // A 1280 × 720 choice becomes a window one pixel wide either side: widths 1279 to 1281,
        // heights 719 to 721.
        element.selectVideoTrack("v_1", "720p", 1280, 720)
        assertEquals(listOf(1279, 719, 1281, 721), params().run { listOf(minVideoWidth, minVideoHeight, maxVideoWidth, maxVideoHeight) })
        // Clearing restores the bounds 0 and Int.MAX_VALUE, so any video size is allowed.
        element.clearVideoTrackSelection()
        assertEquals(listOf(0, 0, Int.MAX_VALUE, Int.MAX_VALUE), params().run { listOf(minVideoWidth, minVideoHeight, maxVideoWidth, maxVideoHeight) })

        // closed-captions becomes ROLE_FLAG_CAPTION and enables text tracks; clearing disables
        // text tracks and empties currentSubtitle.
        element.selectSubtitle("deu", "closed-captions")
        assertEquals(listOf("de"), params().preferredTextLanguages)
        assertEquals(C.ROLE_FLAG_CAPTION, params().preferredTextRoleFlags)
        assertFalse(params().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        element.clearSubtitle()
        assertTrue(params().preferredTextLanguages.isEmpty())
        assertTrue(params().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        assertEquals("", wrapper.currentSubtitle)
    }

    @Test
    fun liveTimesCountFromTheWindowStartLessTheTargetOffset() {
        // Makes the wrapper the current media element before its ExoPlayer is replaced.
        page("getVideoView", "ExoPlayer")
        // Collects the position argument of every seekTo the wrapper makes on the proxy.
        val seeks = mutableListOf<Long>()
        // Read by the proxy on each call, so changing it below changes what the wrapper sees.
        var liveOffset = 20_000L
        val item = MediaItem.Builder().setUri("$baseUrl/live")
            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(5_000).build()).build()
        // a live player 60 s into its window, its playhead 20 s behind the live edge at position 40 s
        val live = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, method, args ->
            when (method.name) {
                "isCurrentMediaItemLive" -> true
                "getCurrentMediaItem" -> item
                "getDuration" -> 60_000L
                "getCurrentLiveOffset" -> liveOffset
                "getCurrentPosition" -> 40_000L
                "seekTo" -> { seeks += args.last() as Long; null }
                else -> null
            }
        } as ExoPlayer
        // The real ExoPlayer is released before the proxy takes its place.
        wrapper.releaseExoPlayerResources()
        wrapper.exoPlayer = live
        player.isLive = true

        // Worked numbers: target offset 5 s and duration 60 s give a duration of 55 s; the
        // player's 40 s position reads 45 s; seekTo(10.0) reaches the player as 5_000 ms.
        assertEquals(5_000L, wrapper.liveTargetWindowOffset)
        assertEquals(55.0, wrapper.getDuration(), 0.0)
        assertEquals(45.0, wrapper.getCurrentPosition(), 0.0)
        wrapper.seekTo(10.0)
        // without a known live offset, times are shifted by the target offset alone
        liveOffset = C.TIME_UNSET
        assertEquals(45.0, wrapper.getCurrentPosition(), 0.0)
        wrapper.seekTo(10.0)
        assertEquals(listOf(5_000L, 5_000L), seeks)
        // Cleared so tearDown's releaseExoPlayerResources does not act on the proxy.
        wrapper.exoPlayer = null
    }

    @Test
    fun callsFromTheBridgeThreadRunOnTheMainThreadAndHandBackTheirTickets() {
        val element = page("getVideoView", "ExoPlayer") as WeakExoArdPlayerMediaElement
        element.setMediaItem("$baseUrl/tone.wav", "audio/wav", "Tone", 0.0, false)
        element.load()
        waitFor("canplay") { events.contains("'canplay'") }

        // the page's calls come on the JavaScript bridge thread: ExoPlayer refuses other threads than the main one
        var duration = 0.0
        var speed = 0f
        // The calls below are made off the main thread, as bridge calls from the page would be.
        val bridge = thread(name = "JavaBridge") {
            element.setPlaybackSpeed(2f)
            // the pool may hand the two over in either order, so read until the speed has landed
            while (speed != 2f) speed = element.getPlaybackSpeed()
            duration = element.getDuration()
            element.reset()
        }
        // waitFor keeps draining the main looper, where the bridge calls run; a plain join would
        // give them no chance to run.
        waitFor("the bridge calls") { !bridge.isAlive }
        waitFor("the reset") { wrapper.currentMedia == null }
        assertEquals(2f, speed)
        assertEquals(2.0, duration, 0.01)
        // All 20 run permits are back once every bridge call has finished.
        assertEquals(20, wrapper.runSemaphore.availablePermits())
        assertNull(wrapper.exoPlayer!!.currentMediaItem)
        // the reset, and a destroy, each give back the one atomic permit they took
        val atomicLock = ReflectionHelpers.getField<Semaphore>(wrapper, "atomicLock")
        assertEquals(1, atomicLock.availablePermits())
        // Destroying takes the atomic permit as well, and the check after it shows the permit
        // returned.
        wrapper.destroy(true)
        waitFor("the destroy") { wrapper.destroyed }
        assertEquals(1, atomicLock.availablePermits())
    }
}
