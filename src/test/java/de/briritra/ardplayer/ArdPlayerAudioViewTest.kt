/*
 * Drives ArdPlayerAudioView through ReactViewHarness: props go in, page(...) plays back calls that
 * the page would make, and results are read from the scripts the web view evaluated and from the
 * events sent to JS. RecordingShadowWebView keeps every evaluated script, which scripts reads
 * back. The tests cover handing the playlist and context menu to the page, relaying page events as
 * layout, menu and playlist events, fallbacks for malformed props, reuse of both props after
 * dispose, and playlist events turned into JSON payloads.
 */
package de.briritra.ardplayer

import android.content.res.Configuration
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class ArdPlayerAudioViewTest : ReactViewHarness<ArdPlayerAudioView>("ArdPlayerAudioView", 9) {
    /**
     * One main stream with one audio item. The title Episode is what the dispose test replaces to
     * get a different collection.
     */
    override val mediaCollection = """{"streams":[{"kind":"main","media":[{"url":"https://example.org/a.mp3",
        "mimeType":"audio/mp3","audios":[{"kind":"standard","languageCode":"deu"}]}]}],"meta":{"title":"Episode","images":[{"kind":"preview","url":"https://example.org/a.jpg"}]}}"""

    // React Native's toArrayList turns nested maps into HashMaps
    private fun item(id: String) = hashMapOf("title" to "Title $id", "subtitle" to "Sub $id", "image" to "$id.jpg", "id" to id)
    /**
     * currentIndex goes in as an Int and comes out as 1 in the playlist script.
     */
    private val playlist = JavaOnlyMap.of("items", JavaOnlyArray.from(listOf(item("a"), item("b"), item("c"))),
        "moreOf", JavaOnlyArray(), "currentIndex", 1, "moreOfTitle", "More")
    private val contextMenu = JavaOnlyArray.from(listOf(hashMapOf("title" to "Share", "icon" to "share"), hashMapOf("title" to "Download", "icon" to "download")))

    /**
     * This is a getter, so each read sees the scripts recorded so far.
     */
    private val scripts get() = Shadow.extract<RecordingShadowWebView>(webView).scripts

    /**
     * Joins type and payload with a space; an empty payload leaves a trailing space, as with
     * applySafeInsets.
     */
    private fun ReadableMap.text() = getString("type") + " " + getString("payload")

    @Test
    fun audioViewHandsPlaylistAndMenuToThePageAndRelaysItsEvents() {
        createView("playerConfig", playerConfig, "mediaCollection", "", "playlist", playlist, "contextMenu", contextMenu)
        setProps("mediaCollection", mediaCollection)
        // This is the page handshake: pageLoaded leads to the create script, then both locks are
        // released and isInitialised is set before the test waits for the playlist.
        page("pageLoaded")
        waitFor("the create script") { scripts.any { it.contains("DynamicMenu.setMenu") } }
        page("unlockRecreateLock", "create")
        page("unlockReconfigureLock", "create")
        page("updateStateBool", "isInitialised", true)
        // Waits for a playlist script that holds the whole list, up to its last item.
        waitFor("the playlist") { scripts.any { it.contains("Playlist.setPlaylist") && it.contains("Title c") } }
        val setPlaylist = scripts.last { it.contains("Playlist.setPlaylist") }
        assertTrue(setPlaylist, setPlaylist.contains(""""items":[{"title":"Title a","subtitle":"Sub a","image":"a.jpg","id":"a"},"""))
        // With three items and no moreOf items, dividerPosition is 3, right after the last item,
        // and dividerTitle comes from moreOfTitle.
        assertTrue(setPlaylist, setPlaylist.contains(""""id":"c"}],"currentIndex":1,"dividerPosition":3,"dividerTitle":"More"}"""))
        val menu = scripts.last { it.contains("DynamicMenu.setMenu") }
        assertTrue(menu, menu.contains(""""title":"Share","icon":"share"""") && menu.contains(""""title":"Download","icon":"download""""))
        // Each menu button gets a UUID-shaped id in the menu script; the ids are kept in order so
        // that a click can name the second one.
        val buttonIds = Regex(""""id":"([0-9a-f-]{36})"""").findAll(menu).map { it.groupValues[1] }.toList()
        assertEquals(2, buttonIds.size)

        // layout calls of the page
        page("setPreventNativeScroll", true, "drag")
        page("emitEvent", "Player.MINI_PLAYER_PRESSED", "")
        page("emitEvent", "Player.MINIMIZE_BUTTON_PRESSED", "")
        page("emitEvent", "Player.REQUEST_STICKY_SHEET_STATE", """{"state":"hidden"}""")
        // Each of the three emitEvent calls gives one setLayoutState, and the wait ends once all
        // three have arrived.
        waitFor("the layout states") { events("audioPlayerEvent").count { it.getString("type") == "setLayoutState" } == 3 }
        // A 24 px status-bar top inset yields applySafeInsets with an empty payload.
        view.dispatchApplyWindowInsets(WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0)).build().toWindowInsets()!!)
        view.dispatchConfigurationChanged(Configuration().apply { screenHeightDp = 640 })
        // The two setPlayerUnavailable events came before the layout calls. The gesture call sends
        // its flag and name. MINI_PLAYER_PRESSED expands, MINIMIZE_BUTTON_PRESSED collapses, and
        // the sticky state hidden hides. screenHeightDp becomes setLayoutHeight.
        assertEquals(listOf("setPlayerUnavailable true", "setPlayerUnavailable false", """setLayoutGesturesDisabled {"disabled":true, "name":"drag"}""",
            "setLayoutState EXPANDED", "setLayoutState COLLAPSED", "setLayoutState HIDDEN", "applySafeInsets ", "setLayoutHeight 640"),
            events("audioPlayerEvent").map { it.text() })

        // the second menu button, and the third playlist item
        page("emitEvent", "DynamicMenu.itemClicked", """{"id":"${buttonIds[1]}"}""")
        page("emitEvent", "Playlist.itemSelected", """{"type":"Playlist.itemSelected","item":{"title":"Title c","subtitle":"Sub c","image":"c.jpg","id":"c"},"index":2,"autoplay":false,"afterDivider":false}""")
        waitFor("the click and the selection") { events("contextMenuEvent").isNotEmpty() && events("playlistEvent").isNotEmpty() }
        // The clicked id is that of the second button, which is reported as its index 1.
        assertEquals("click 1", events("contextMenuEvent").single().text())
        val selected = events("playlistEvent").single()
        assertEquals("selected", selected.getString("type"))
        // The payload is JSON that holds the selected item and its index.
        val payload = Json.parseToJsonElement(selected.getString("payload")!!).jsonObject
        assertEquals("c", payload["item"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals(2, payload["index"]!!.jsonPrimitive.content.toInt())
    }

    @Test
    fun playlistAndMenuPropsFallBackToEmptyValues() {
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection)
        // A String currentIndex and an Int moreOfTitle are both dropped, leaving empty lists,
        // index 0 and an empty title.
        setProps("playlist", JavaOnlyMap.of("currentIndex", "2", "moreOfTitle", 5))
        assertEquals(Playlist(emptyList(), emptyList(), 0, ""), view.playerView!!.playlist)
        // Items given as a String fall back to an empty list. A moreOf entry with only an id gets
        // "" for title and image and null for subtitle, and currentIndex 3 is taken as given.
        setProps("playlist", JavaOnlyMap.of("items", "a,b", "moreOf", JavaOnlyArray.from(listOf(hashMapOf("id" to "m"))), "currentIndex", 3))
        assertEquals(Playlist(emptyList(), listOf(PlaylistItem("", null, "", "m")), 3, ""), view.playerView!!.playlist)
        // Missing title or icon keys become empty strings.
        setProps("contextMenu", JavaOnlyArray.from(listOf(hashMapOf("title" to "Share"), hashMapOf<String, String>())))
        assertEquals(listOf("Share" to "", "" to ""), view.playerView!!.audioContextMenu!!.entries.map { it.title to it.icon })
    }

    @Test
    fun aPlayerCreatedAgainAfterDisposeGetsTheCachedPlaylistAndMenu() {
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection, "playlist", playlist, "contextMenu", contextMenu)
        // dispose goes through the manager's command path.
        manager.receiveCommand(view, "dispose", JavaOnlyArray())
        // the playlist and menu props stay as they are; a new collection creates the player again
        setProps("mediaCollection", mediaCollection.replace("Episode", "Episode 2"))
        // The new player gets the playlist and menu kept from before dispose.
        assertEquals(listOf("a", "b", "c"), view.playerView!!.playlist?.items?.map { it.id })
        assertEquals(listOf("Share", "Download"), view.playerView!!.audioContextMenu?.entries?.map { it.title })
    }

    @Test
    fun pagePlaylistEventsReachJsAsJson() {
        createView("playerConfig", playerConfig, "mediaCollection", mediaCollection, "playlist", playlist)
        page("emitEvent", "Playlist.itemSelected", """{"type":"Playlist.itemSelected","item":{"title":"M","subtitle":null,"image":"m.jpg","id":"m"},"index":3,"autoplay":true,"afterDivider":true}""")
        page("emitEvent", "Playlist.updated", """{"type":"Playlist.updated","items":[{"title":"X","subtitle":null,"image":"x.jpg","id":"x"},{"title":"Y","subtitle":null,"image":"y.jpg","id":"y"}],"currentIndex":1,"dividerPosition":1}""")
        waitFor("the playlist events") { events("playlistEvent").size == 2 }
        val (selected, changed) = events("playlistEvent")
        // type is dropped, and the page's autoplay and afterDivider reappear as isAutoplay and
        // isMoreOf.
        assertEquals(Json.parseToJsonElement("""{"item":{"title":"M","subtitle":null,"image":"m.jpg","id":"m"},"index":3,"isAutoplay":true,"isMoreOf":true}"""),
            Json.parseToJsonElement(selected.getString("payload")!!))
        assertEquals("changed", changed.getString("type"))
        // dividerPosition 1 splits the two page items into items [X] and moreOf [Y]. The page
        // event has no title, so dividerTitle comes from the playlist prop's moreOfTitle.
        val expected = Playlist(listOf(PlaylistItem("X", null, "x.jpg", "x")), listOf(PlaylistItem("Y", null, "y.jpg", "y")), 1, "More")
        assertEquals(expected, Json.decodeFromString(Playlist.serializer(), changed.getString("payload")!!))
    }
}
