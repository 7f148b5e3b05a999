/*
 * Tests ArdPlayerMediaSessionImpl as ExoArdPlayer drives it. It checks the compat session's
 * playback state, metadata and queue, the posted notification's actions, compact slots and ongoing
 * flag, and that session callbacks and notification buttons reach the page as evaluated scripts.
 * setUp creates the activity, grants POST_NOTIFICATIONS, sets the player as content and touches
 * mediaSession so it is created on the main thread. The getters read the session's record by
 * reflection on every access, so each assertion sees the state as it is at that moment.
 */
package de.briritra.ardplayer.lib

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.appcompat.app.AppCompatActivity
import de.briritra.ardplayer.call
import de.briritra.ardplayer.lib.ArdPlayerMediaSessionImpl.State
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem
import de.briritra.ardplayer.pageCall
import de.briritra.ardplayer.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The page's part is played by calling the player's "controller" interface (and the media element it hands
 * out) as the page would. Robolectric's media session service keeps nothing, so the session's playback
 * state, metadata, queue and callback are read from MediaSessionCompat's own record.
 */
@RunWith(RobolectricTestRunner::class)
class ArdPlayerMediaSessionTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var player: ExoArdPlayer

    private val lastScript get() = shadowOf(player.webView).lastEvaluatedJavascript ?: ""
    private val compatSession get() = field(player.mediaSession, "mediaSession") as MediaSessionCompat
    private val playbackState get() = field(field(compatSession, "mImpl"), "mPlaybackState") as PlaybackStateCompat
    private val metadata get() = field(field(compatSession, "mImpl"), "mMetadata") as MediaMetadataCompat
    @Suppress("UNCHECKED_CAST")
    private val queue get() = field(field(compatSession, "mImpl"), "mQueue") as List<MediaSessionCompat.QueueItem>?
    private val sessionCallback get() = field(field(compatSession, "mImpl"), "mCallback") as MediaSessionCompat.Callback
    /**
     * Read from the shadow NotificationManager under the session's fixed ID; null once the
     * notification has been cancelled or was never posted.
     */
    private val notification: Notification?
        get() = shadowOf(activity.getSystemService(NotificationManager::class.java))
            .getNotification(ArdPlayerMediaSessionImpl.NOTIFICATION_ID)
    /**
     * Fails the test with a null pointer error when no notification is posted.
     */
    private val actionTitles get() = notification!!.actions.map { it.title.toString() }

    /** The session's fields are declared on a superclass of its API-level implementation. */
    private fun field(owner: Any?, name: String): Any? = generateSequence<Class<*>>(owner!!.javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }.get(owner)

    private fun page(method: String, vararg args: Any): Any? = pageCall(player.webView, method, *args)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Ids become the items' last field, and titles read "Item <id>". The moreOf items form the
     * playlist's second list, and the queue lists them after the main ones.
     */
    private fun playlist(currentIndex: Int, vararg ids: String, moreOf: List<String> = emptyList()) = Playlist(
        ids.map { PlaylistItem("Item $it", null, "", it) }, moreOf.map { PlaylistItem("Item $it", null, "", it) },
        currentIndex, null
    )

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        player = ExoArdPlayer(activity).also { activity.setContentView(it) }
        player.mediaSession // created on the main thread
    }

    /** The page has loaded and its JS player reports initialised, so commands reach it. */
    private fun pageReady() {
        page("pageLoaded")
        idle()
        page("updateStateBool", "isInitialised", true)
        idle()
    }

    @Test
    fun pagePlaybackShowsInSessionAndNotificationAndItsControlsReachThePage() {
        player.setConfig(
            PlayerConfig.decodeFromString("""{"generic":{"isAutoplay":true},"pluginData":{}}"""),
            MediaCollection.decodeFromString("""{"id":"2","streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp4",
                "mimeType":"video/mp4","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Clip","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}""")
        )
        idle()
        page("pageLoaded")
        waitFor("the create script") { lastScript.contains("new ardplayer.Player") }
        page("unlockRecreateLock", "create")
        page("unlockReconfigureLock", "create")
        page("updateStateBool", "isInitialised", true)
        // the page takes the ExoPlayer element, which activates the session, and hands it the clip's metadata
        val element = page("getVideoView", "ExoPlayer")!!
        idle()
        call(element, "prepareMetadata", "Clip", "Show", "ARD", "2026-12-16")
        page("updateStateDouble", "duration", 120.0)
        page("updateStateDouble", "currentTime", 30.0)
        page("updateStateBool", "isPlaying", true)
        // Both the notification and the metadata update asynchronously, so the test waits for the
        // second action to read "Pause" and for the title to arrive.
        waitFor("the playing notification") { actionTitles[1] == "Pause" && metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Clip" }

        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState.state)
        // The page reports seconds and the session holds milliseconds: currentTime 30.0 gives
        // 30_000, and duration 120.0 gives 120_000.
        assertEquals(30_000L, playbackState.position)
        assertEquals(1f, playbackState.playbackSpeed)
        assertEquals(120_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertEquals("ArdPlayerService", notification!!.channelId)
        // Without a playlist the notification has exactly three actions, with play or pause in the
        // middle.
        assertEquals(listOf("Jump backward 10 seconds", "Pause", "Jump forward 10 seconds"), actionTitles)

        // pause (and play) sent to the session, then the notification's pause button, reach the page
        sessionCallback.onPause()
        idle()
        // lastScript holds only the most recent script, so each check sees the command just sent.
        assertTrue(lastScript.contains("jsPlayer.pause()"))
        sessionCallback.onPlay()
        idle()
        assertTrue(lastScript.contains("jsPlayer.play()"))
        notification!!.actions[1].actionIntent.send()
        idle()
        assertTrue(lastScript.contains("jsPlayer.pause()"))

        // a playlist of three becomes the queue; the current item is the playlist's (and media collection's) item
        player.playlist = playlist(1, "1", "2", "3")
        waitFor("the queue") { queue?.size == 3 }
        assertEquals(listOf(1L, 2L, 3L), queue!!.map { it.queueId })
        page("updateStateDouble", "currentTime", 31.0)
        // The active queue item is set once the next playback-state update, here a new
        // currentTime, is reported.
        waitFor("the active queue item") { playbackState.activeQueueItemId == 2L }

        sessionCallback.onSkipToQueueItem(2L)
        idle()
        // Skipping to queue id 2 sends a Playlist.skipToItem event to the JS player, naming item
        // "2".
        assertTrue(lastScript, lastScript.contains("jsPlayer.sendEvent(") && lastScript.contains("Playlist.skipToItem") && lastScript.contains("\"2\""))
    }

    @Test
    fun actionsFollowTheStateAndThePlaylistPosition() {
        // Activating directly, without a page, lets setState be checked on its own.
        val session = player.mediaSession.apply { activate() }
        val basic = PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
        val skips = PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM

        // without a playlist: rewind, play or pause, forward; only playing and buffering are ongoing
        session.setState(State.PAUSED, 0, 1f)
        assertEquals(listOf("Jump backward 10 seconds", "Play", "Jump forward 10 seconds"), actionTitles)
        assertArrayEquals(intArrayOf(0, 1, 2), notification!!.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))
        assertFalse(notification!!.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(basic, playbackState.actions)
        // BUFFERING counts as playing for the notification: the middle button reads Pause and the
        // notification turns ongoing.
        session.setState(State.BUFFERING, 0, 1f)
        assertEquals("Pause", actionTitles[1])
        assertTrue(notification!!.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // with a playlist: previous and next around them, each clickable only where there is an item to go to
        player.playlist = playlist(0, "1", "2", "3")
        idle()
        session.setState(State.PLAYING, 0, 1f, true)
        assertEquals(listOf("Previous clip", "Jump backward 10 seconds", "Pause", "Jump forward 10 seconds", "Next clip"), actionTitles)
        assertArrayEquals(intArrayOf(1, 2, 3), notification!!.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))
        assertNull(notification!!.actions[0].actionIntent)
        assertNotNull(notification!!.actions[4].actionIntent)
        assertEquals(basic or skips, playbackState.actions)
        // At the last index (2) the pattern flips: previous is clickable and next is not.
        player.playlist = playlist(2, "1", "2", "3")
        idle()
        session.setState(State.PLAYING, 0, 1f, true)
        assertNotNull(notification!!.actions[0].actionIntent)
        assertNull(notification!!.actions[4].actionIntent)

        // stopped removes the notification
        session.setState(State.STOPPED, -1, 1f)
        assertNull(notification)
        // without the notification permission nothing is posted
        shadowOf(activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        session.setState(State.PLAYING, 0, 1f)
        assertNull(notification)
    }

    @Test
    fun queueIdsAreNumericIdsOrHashesAndLeadBackToTheirItem() {
        pageReady()
        player.playlist = playlist(0, "7", "abc", moreOf = listOf("9"))
        waitFor("the queue") { queue?.size == 3 }
        // Numeric ids "7" and "9" give 7 and 9. The non-numeric "abc" gives its String.hashCode as
        // a Long. The moreOf item "9" comes last.
        assertEquals(listOf(7L, "abc".hashCode().toLong(), 9L), queue!!.map { it.queueId })
        assertEquals(listOf("7", "abc", "9"), queue!!.map { it.description.mediaId })

        // A hash id must lead back to its item and send "abc" to the page.
        sessionCallback.onSkipToQueueItem("abc".hashCode().toLong())
        idle()
        assertTrue(lastScript, lastScript.contains("Playlist.skipToItem") && lastScript.contains("\"abc\""))
        // an id that is not in the playlist sends nothing
        val before = lastScript
        // A queue id that matches no item leaves the last evaluated script unchanged.
        sessionCallback.onSkipToQueueItem(12345L)
        idle()
        assertEquals(before, lastScript)
    }
}
