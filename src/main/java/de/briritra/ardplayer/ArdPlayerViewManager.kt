/*
 * Bridges a React Native view named ArdPlayerView to the native player: React props, string
 * commands and direct events all pass through this manager. Props mostly hand raw values to the
 * ArdPlayerView, while commands decode their arguments here and call the inner playerView,
 * skipping the call when that view is null. Each created view also gets a per-frame layout loop
 * that sizes its children to the view's own measured size. Commands can arrive at any time after
 * creation, so none of them can rely on a prior prop having been set.
 */
package de.briritra.ardplayer

import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import com.facebook.infer.annotation.Assertions
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import de.briritra.ardplayer.lib.PlaybackRate
import de.briritra.ardplayer.lib.SeekInterval
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig

/**
 * Holds no per-view state, so one manager instance serves every ArdPlayerView it creates.
 */
open class ArdPlayerViewManager(
  private val callerContext: ReactApplicationContext
) : SimpleViewManager<ArdPlayerView>() {

  companion object {
    const val TAG = "[ArdPlayerViewManager]"
    const val REACT_CLASS = "ArdPlayerView"
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  /**
   * Maps each native event name to the JS callback prop that receives it; for example, a
   * "shareEvent" dispatched for the view reaches JS as onShare.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
    val map: MutableMap<String, Any> = MapBuilder.of()
    map["playerEvent"] = MapBuilder.of("registrationName", "onPlayerEvent")
    map["stateEvent"] = MapBuilder.of("registrationName", "onStateEvent")
    map["recommendationSelectedEvent"] = MapBuilder.of("registrationName", "onRecommendationSelected")
    map["variantSelectedEvent"] = MapBuilder.of("registrationName", "onVariantSelected")
    map["shareEvent"] = MapBuilder.of("registrationName", "onShare")
    map["nielsenEvent"] = MapBuilder.of("registrationName", "onAgfEvent")
    map["pianoEvent"] = MapBuilder.of("registrationName", "onPianoEvent")
    map["atiEvent"] = MapBuilder.of("registrationName", "onAtiEvent")
    return map
  }

  /**
   * The config is passed on as a raw string; decoding is left to the view, unlike the
   * setPlayerConfig command below, which decodes here.
   */
  @ReactProp(name = "playerConfig")
  fun setPlayerConfig(view: ArdPlayerView, playerConfig: String) {
    view.setPlayerConfig(playerConfig)
  }

  @ReactProp(name = "mediaCollection")
  fun setMediaCollection(view: ArdPlayerView, mediaCollection: String) {
    view.setMediaCollection(mediaCollection)
  }

  @ReactProp(name = "handlePipForAndroid")
  fun setHandlePipForAndroid(view: ArdPlayerView, doHandle: Boolean) {
    Log.d(TAG, "PlayerViewManager.setHandlePipForAndroid: $doHandle")
    view.setHandlePipForAndroid(doHandle)
  }

  /**
   * This and the next two setters only store a flag or value on the view, so they take effect
   * whenever the view next reads them.
   */
  @ReactProp(name = "showPiPButtonForAndroid")
  fun setShowPiPButtonForAndroid(view: ArdPlayerView, show: Boolean) {
    Log.d(TAG, "PlayerViewManager.setShowPiPButtonForAndroid: $show")
    view.showPiPButton = show
  }

  @ReactProp(name = "doNotHandleShareMenu")
  fun setHandleShareMenu(view: ArdPlayerView, doNotHandle: Boolean) {
    Log.d(TAG, "PlayerViewManager.setHandleShareMenu: $doNotHandle")
    view.doNotHandleShareMenu = doNotHandle
  }

  @ReactProp(name = "fullscreenOrientationAndroid")
  fun setFullscreenOrientation(view: ArdPlayerView, orientation: Int) {
    Log.d(TAG, "PlayerViewManager.setFullscreenOrientation: $orientation")
    view.fullscreenOrientation = orientation
  }

  override fun receiveCommand(
    view: ArdPlayerView,
    commandType: String,
    args: ReadableArray?
  ) {
    Log.d("ArdPlayerViewManager", "ArdPlayerViewManager.receiveCommand: $commandType")
    Assertions.assertNotNull(view)
    Assertions.assertNotNull(args)
    // Commands that go through playerView?. do nothing while the player view is null; "setIsPip"
    // and "dispose" call the ArdPlayerView itself instead.
    when (commandType) {
      "play" ->
        view.playerView?.play()
      "pause" ->
        view.playerView?.pause()
      "stop" ->
        view.playerView?.stop()
      "setMediaCollection" ->
        view.playerView?.setMediaCollection(
          MediaCollection.decodeFromString(
            json = args!!.getString(0)
          )
        )

      "seekTo" -> {
        // Missing args seek to second 0.0.
        view.playerView?.seekTo(
          second = args?.getDouble(0) ?: 0.0
        )
      }

      "seekToAndPlay" -> {
        view.playerView?.seekToAndPlay(
          second = args?.getDouble(0) ?: 0.0
        )
      }

      "setPlaybackRate" -> {
        // Only the eight listed rates select a matching PlaybackRate; any other value, such as
        // 1.1, leaves RATE_1.
        val rate: Number = (args?.getDouble(0) ?: 1F)
        var playbackRate: PlaybackRate = PlaybackRate.RATE_1
        if (rate == 0.25) {
          playbackRate = PlaybackRate.RATE_0_25
        }
        if (rate == 0.5) {
          playbackRate = PlaybackRate.RATE_0_5
        }
        if (rate == 0.75) {
          playbackRate = PlaybackRate.RATE_0_75
        }
        if (rate == 1) {
          playbackRate = PlaybackRate.RATE_1
        }
        if (rate == 1.25) {
          playbackRate = PlaybackRate.RATE_1_25
        }
        if (rate == 1.5) {
          playbackRate = PlaybackRate.RATE_1_5
        }
        if (rate == 1.75) {
          playbackRate = PlaybackRate.RATE_1_75
        }
        if (rate == 2.0) {
          playbackRate = PlaybackRate.RATE_2
        }

        view.playerView?.setPlaybackRate(
          playbackRate
        )
      }
      "seekToLive" -> {
        view.playerView?.seekToLive()
      }
      "requestViewFocus" -> {
        view.playerView?.requestViewFocus()
      }
      "setSeekIntervals" -> {
        // Index 0 is the backward interval and index 1 the forward one; missing args default to
        // 10.
        val backSeek: Int = args?.getInt(0) ?: 10
        val forwardSeek: Int = args?.getInt(1) ?: 10
        // Only 10, 15, 30, 60 and 90 map to an interval; any other number, for example 20, keeps
        // INTERVAL_10.
        var backwardInterval = SeekInterval.INTERVAL_10
        var forwardInterval = SeekInterval.INTERVAL_10

        if (backSeek == 10) {
          backwardInterval = SeekInterval.INTERVAL_10
        } else if (backSeek == 15) {
          backwardInterval = SeekInterval.INTERVAL_15
        } else if (backSeek == 30) {
          backwardInterval = SeekInterval.INTERVAL_30
        } else if (backSeek == 60) {
          backwardInterval = SeekInterval.INTERVAL_60
        } else if (backSeek == 90) {
          backwardInterval = SeekInterval.INTERVAL_90
        }

        if (forwardSeek == 10) {
          forwardInterval = SeekInterval.INTERVAL_10
        } else if (forwardSeek == 15) {
          forwardInterval = SeekInterval.INTERVAL_15
        } else if (forwardSeek == 30) {
          forwardInterval = SeekInterval.INTERVAL_30
        } else if (forwardSeek == 60) {
          forwardInterval = SeekInterval.INTERVAL_60
        } else if (forwardSeek == 90) {
          forwardInterval = SeekInterval.INTERVAL_90
        }
        // The forward interval is passed first here, the reverse of the order in the command's
        // args.
        view.playerView?.setSeekIntervals(forwardInterval, backwardInterval)
      }
      "setPlayerConfig" -> {
        view.playerView?.setPlayerConfig(
          PlayerConfig.decodeFromString(
            value = args!!.getString(0)
          )
        )
      }
      "resume" -> {
        view.playerView?.resume()
      }
      "showControls" -> {
        view.playerView?.showControls()
      }
      "hideControls" -> {
        view.playerView?.hideControls()
      }
      "setFullscreen" -> {
        // A null args array, or a false flag, turns fullscreen off.
        view.playerView?.setFullscreen(
          fullscreen = args?.getBoolean(0) == true
        )
      }
      "setIsPip" -> {
        view.setIsPip(
          activate = args?.getBoolean(0) == true
        )
      }
      "dispose" -> {
        view.disposePlayer()
      }
      "setConfig" -> {
        // Both strings are required: a null at either index throws, while a blank key or value is
        // silently ignored by the check below.
        val key = args!!.getString(0)!!
        val value = args.getString(1)!!

        if (!key.isBlank() && !value.isBlank()) {
          view.setConfigValue(key, value)
        }
      }
      "setForceUIHidden" -> {
        view.playerView?.setForceUIHidden(
          flag = args?.getBoolean(0) == true
        )
      }
      "setForceButtonHidden" -> {
        // Index 0 holds the button id and index 1 the hidden flag; a null id throws.
        view.playerView?.setForceButtonHidden(
          buttonId = args!!.getString(0)!!,
          flag = args.getBoolean(1)
        )
      }
      "sendOnSlide" -> {
        // The slide offset arrives as a double and is narrowed to Float.
        view.playerView?.onSlide(
          slideOffset = args!!.getDouble(0).toFloat()
        )
      }
      else ->
        throw IllegalArgumentException(java.lang.String.format("Unsupported command %s received by %s.", commandType, javaClass.simpleName))
    }
  }

  /**
   * The manager passes itself to each view, and every instance is wired into the frame-driven
   * layout below.
   */
  override fun createViewInstance(context: ThemedReactContext): ArdPlayerView {
    val ardPlayerView = ArdPlayerView(
        reactContext = context,
        manager = this
    )

    setupLayout(ardPlayerView);

    return ardPlayerView;
  }

  // Measures and lays out all children to the view's size on every frame.
  fun setupLayout(view: ViewGroup) {
    // The callback posts itself again at the end of each frame, so this runs on every frame from
    // view creation onward, and stops while the view is out of the window (e.g. once unmounted).
    val frameCallback = object: Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        var i = 0
        // The child count is read once per frame, so children added mid-loop are laid out on the
        // next frame.
        var childCount = view.childCount
        while (i < childCount) {
          val child = view.getChildAt(i)
          // EXACTLY specs force each child to the parent's measured size; a 1080x608 parent yields
          // 1080x608 children placed at the origin.
          child.measure(
            View.MeasureSpec.makeMeasureSpec(view.measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.measuredHeight, View.MeasureSpec.EXACTLY)
          )
          child.layout(0, 0, child.measuredWidth, child.measuredHeight)
          i++
        }

        // Notifies global-layout listeners after this manual pass, since it bypasses the normal
        // layout request path.
        view.viewTreeObserver.dispatchOnGlobalLayout()
        // Re-posting here is what keeps the loop running frame after frame.
        Choreographer.getInstance().postFrameCallback(this)
      }
    }
    Choreographer.getInstance().postFrameCallback(frameCallback)
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        // Removing first keeps the callback queued only once, since it was already posted at
        // creation and may still be pending when the view attaches.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        Choreographer.getInstance().postFrameCallback(frameCallback)
      }

      // Once removed, the callback stops re-posting itself until the view attaches again.
      override fun onViewDetachedFromWindow(v: View) = Choreographer.getInstance().removeFrameCallback(frameCallback)
    })
  }
}
