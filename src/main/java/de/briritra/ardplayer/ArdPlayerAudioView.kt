/*
 * Bridges the player's layout callbacks and the React Native props of an audio player view. Each
 * layout callback from ExoArdPlayer becomes an "audioPlayerEvent" sent through dispatchEvent, with
 * an action name and a text payload. The contextMenu and playlist props are converted into model
 * objects, cached in fields and handed to playerView when it exists. createPlayer hands the cached
 * values to the new player, so props that arrive before the player is created are not lost.
 */
package de.briritra.ardplayer

import android.content.res.Configuration
import android.util.Log
import androidx.core.graphics.Insets
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.ThemedReactContext
import de.briritra.ardplayer.lib.ArdPlayerLayoutController
import de.briritra.ardplayer.lib.ArdPlayerLayoutState
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.ContextMenuButton
import de.briritra.ardplayer.lib.model.Playlist
import de.briritra.ardplayer.lib.model.PlaylistItem

class ArdPlayerAudioView(context: ThemedReactContext, manager: ArdPlayerViewManager) :
  ArdPlayerView(context, manager), ArdPlayerLayoutController {

  companion object {
    const val TAG = "[ArdPlayerAudioView]"
  }

  /**
   * Starts as HIDDEN. setLayoutState below only forwards the new state as an event and does not
   * assign this property.
   */
  override var currentLayoutState: ArdPlayerLayoutState = ArdPlayerLayoutState.HIDDEN

  /**
   * The payload is the enum's name as text, so COLLAPSED is sent as "COLLAPSED".
   */
  override fun setLayoutState(state: ArdPlayerLayoutState) {
    Log.v("[ArdPlayerView]", "setLayoutState $state")
    when (state) {
      ArdPlayerLayoutState.HIDDEN -> dispatchEvent("audioPlayerEvent", "setLayoutState", "HIDDEN")
      ArdPlayerLayoutState.COLLAPSED -> dispatchEvent("audioPlayerEvent", "setLayoutState", "COLLAPSED")
      ArdPlayerLayoutState.EXPANDED -> dispatchEvent("audioPlayerEvent", "setLayoutState", "EXPANDED")
    }
  }

  override fun setPlayerUnavailable(unavailable: Boolean) {
    dispatchEvent("audioPlayerEvent", "setPlayerUnavailable", unavailable.toString())
  }

  override fun applySafeInsets(insets: Insets) {
    dispatchEvent("audioPlayerEvent", "applySafeInsets", "")
  }

  /**
   * The payload is a JSON-shaped string built by interpolation. For example, true with lock "drag"
   * gives {"disabled":true, "name":"drag"}.
   */
  override fun setLayoutGesturesDisabled(disabled: Boolean, lockName: String) {
    dispatchEvent("audioPlayerEvent", "setLayoutGesturesDisabled", "{\"disabled\":$disabled, \"name\":\"$lockName\"}")
  }

  /**
   * A null configuration sends nothing. Otherwise the payload is the screen height in dp as
   * decimal text, for example 640 becomes "640".
   */
  override fun onConfigurationChanged(newConfig: Configuration?) {
    if (newConfig != null) {
      Log.v("[ArdPlayerView]", "!!! onConfigurationChanged $newConfig.screenHeightDp")
      dispatchEvent("audioPlayerEvent", "setLayoutHeight", "${newConfig.screenHeightDp}")
    }
  }

  /**
   * Kept so that createPlayer can apply the menu again to a player created after the prop arrived.
   */
  private var contextMenu: ContextMenu? = null

  private var playlist: Playlist? = null

  /**
   * Each array entry is read as a map with optional "title" and "icon" keys, and a missing key
   * becomes "". Every button's click handler captures its position in the array, so tapping the
   * third button sends "2" as the contextMenuEvent payload.
   */
  fun setContextMenu(menu: ReadableArray) {
    val contextMenu = ContextMenu(menu.toArrayList().mapIndexed { index, data ->
      val dataMap = data as HashMap<String, String>
      val title = dataMap["title"] ?: ""
      val icon = dataMap["icon"] ?: ""
      ContextMenuButton(title, icon) {
        Log.e("[ArdPlayerAudioView]", "ContextMenuButton clicked $icon")
        dispatchEvent("contextMenuEvent", "click", index.toString())
      }
    })
    this.contextMenu = contextMenu
    playerView?.audioContextMenu = contextMenu
  }

  /**
   * Absent or wrongly typed keys fall back through the helpers below. Lists become empty,
   * currentIndex becomes 0 and moreOfTitle becomes "".
   */
  fun setPlaylist(playlist: ReadableMap) {
    Log.e("[ArdPlayerAudioView]", "setPlaylist $playlist")

    val newPlaylist = Playlist(
      items = playlist.getPlaylistItems("items"),
      moreOf = playlist.getPlaylistItems("moreOf"),
      currentIndex = playlist.getSaveInt("currentIndex"),
      moreOfTitle = playlist.getSaveString("moreOfTitle")
    )
    this.playlist = newPlaylist
    playerView?.playlist = newPlaylist
  }

  /**
   * Returns an empty list unless the key holds an array. Each element is converted through
   * getPlaylistItem.
   */
  fun ReadableMap.getPlaylistItems(name: String): List<PlaylistItem> {
    return if (this.hasKey(name) && this.getType(name) == ReadableType.Array) {
      this.getArray(name)
        ?.toArrayList()
        ?.map {
          val item = it as HashMap<String, String>
          getPlaylistItem(item)
        }!!
    } else {
      emptyList()
    }
  }

  /**
   * Returns 0 when the key is absent or holds anything other than a number.
   */
  fun ReadableMap.getSaveInt(name: String): Int {
    return if (this.hasKey(name) && this.getType(name) == ReadableType.Number) {
      getInt(name)
    } else {
      0
    }
  }

  fun ReadableMap.getSaveString(name: String): String {
    return if (this.hasKey(name) && this.getType(name) == ReadableType.String) {
      getString(name)!!
    } else {
      ""
    }
  }

  /**
   * subtitle stays null when absent, while title, image and id default to "".
   */
  fun getPlaylistItem(item: HashMap<String, String>): PlaylistItem {
    val title = item["title"] ?: ""
    val subtitle = item["subtitle"]
    val image = item["image"] ?: ""
    val id = item["id"] ?: ""
    return PlaylistItem(title, subtitle, image, id)
  }

  /**
   * Registers this view as the player's layout controller, so the layout callbacks above are
   * turned into JS events.
   */
  override fun setLayoutController(playerView: ExoArdPlayer) {
    playerView
      .layoutController = this
    playerView.enableReactNativeQuirksMode()
  }

  /**
   * Runs after the base class has created the player, so cached playlist and menu values set
   * earlier reach it.
   */
  override fun createPlayer() {
    super.createPlayer()
    this.playlist?.let { playerView?.playlist = it }
    this.contextMenu?.let { playerView?.audioContextMenu = it }
  }

}
