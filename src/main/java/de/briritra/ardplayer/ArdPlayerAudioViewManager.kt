/*
 * Exposes the audio player view to React Native under the name "ArdPlayerAudioView". It adds three
 * direct event types to the base manager's event map, so JS handlers such as onAudioPlayerEvent
 * receive what the view dispatches. It also routes the contextMenu and playlist props to the view.
 * New views are created here and passed through setupLayout before they are returned.
 */
package de.briritra.ardplayer

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

open class ArdPlayerAudioViewManager(private val callerContext: ReactApplicationContext) :
  ArdPlayerViewManager(callerContext) {

  companion object {
    const val TAG = "[ArdPlayerAudioViewManager]"
    const val REACT_CLASS = "ArdPlayerAudioView"
  }

  override fun getName(): String = REACT_CLASS

  /**
   * If the base map is null, the put calls are skipped and null is returned. Each entry maps a
   * native event name to its JS prop, for example contextMenuEvent to onContextMenuEvent.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
    return super.getExportedCustomDirectEventTypeConstants().also {
      it?.put(
        "audioPlayerEvent",
        MapBuilder.of(
          "registrationName",
          "onAudioPlayerEvent"
        )
      )
      it?.put(
        "contextMenuEvent",
        MapBuilder.of(
          "registrationName",
          "onContextMenuEvent"
        )
      )
      it?.put(
        "playlistEvent",
        MapBuilder.of(
          "registrationName",
          "onPlaylistEvent"
        )
      )
    }
  }

  /**
   * React Native calls these setters whenever the prop changes in JS. They only forward the value
   * to the view.
   */
  @ReactProp(name = "contextMenu")
  fun setContextMenu(view: ArdPlayerAudioView, contextMenu: ReadableArray) {
    Log.d(TAG, "PlayerAudioViewManager.setContextMenu: $contextMenu")
    view.setContextMenu(contextMenu)
  }

  @ReactProp(name = "playlist")
  fun setPlaylist(view: ArdPlayerAudioView, playlist: ReadableMap) {
    Log.d(TAG, "PlayerAudioViewManager.setPlaylist: $playlist")
    view.setPlaylist(playlist)
  }

  override fun createViewInstance(context: ThemedReactContext): ArdPlayerAudioView {
    return ArdPlayerAudioView(context, this).also {
      setupLayout(it)
    }
  }

}
