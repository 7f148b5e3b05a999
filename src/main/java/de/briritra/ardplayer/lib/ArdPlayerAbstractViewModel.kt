/*
 * An abstract AndroidViewModel that fronts an ExoArdPlayer. It implements the API, tracking and
 * layout-controller interfaces by forwarding every call and property to playerInstance, and
 * delegates ArdPlayerViewModelInterface to the player's viewModelData. It adds a cached TV check,
 * a Chromecast toggle that owns the cast media router, and a flow for the layout sheet state.
 * Concrete subclasses must supply onCleared.
 */
package de.briritra.ardplayer.lib

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import de.briritra.ardplayer.lib.impl.cast.CastMenuMediaRouterManager
import de.briritra.ardplayer.lib.impl.exoplayer.ExoArdPlayer
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerAGFDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerATIDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerPianoDelegate
import de.briritra.ardplayer.lib.jsinterface.ARDPlayerTrackerDelegateFactory
import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.SettingsStorage
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Kotlin evaluates the delegate expression once at construction, so the view model keeps the
 * viewModelData object that existed at that moment.
 */
abstract class ArdPlayerAbstractViewModel(application: Application, val playerInstance: ExoArdPlayer) : AndroidViewModel(application), ArdPlayerViewModelInterface by playerInstance.viewModelData, ArdPlayerApiInterface, ArdPlayerTrackingInterface, ArdPlayerLayoutControllerHolder {
    /**
     * The TV check runs at the first isTV() call and is cached for the view model's lifetime.
     */
    private val isTVLazy = lazy { application.isTV }
    fun isTV() = isTVLazy.value

    /**
     * This is set only by the useChromecast flow below. Setting that flow to true reuses an
     * existing router or creates one on the process lifecycle scope rather than the view model's.
     * Setting it to false destroys the router and clears this field.
     */
    var mediaRouter: CastMenuMediaRouterManager? = null

    // the media router exists only while chromecast is in use
    val useChromecast: MutableStateFlow<Boolean> = SideEffectMutableStateFlow(false) { _, value ->
        if (value) mediaRouter = mediaRouter ?: CastMenuMediaRouterManager(playerInstance, ProcessLifecycleOwner.get().lifecycleScope, application)
        else mediaRouter?.destroy().let { mediaRouter = null }
    }

    /**
     * The value is read from the player on every access, never stored here.
     */
    override val mediaSession: ArdPlayerMediaSession
        get() = playerInstance.mediaSession


    override val playbackAnalyticsManager: PlaybackAnalyticsManager
        get() = playerInstance.playbackAnalyticsManager

    /**
     * The controller lives on the player; this property only reads and writes it through.
     */
    override var layoutController: ArdPlayerLayoutController?
        get() = playerInstance.layoutController
        set(value) { playerInstance.layoutController = value }

    /**
     * The tracker factories for AGF, ATI and Piano are likewise stored on the player, so any
     * holder of playerInstance sees the same values.
     */
    override var trackerFactoryAGF: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>?
        get() = playerInstance.trackerFactoryAGF
        set(value) { playerInstance.trackerFactoryAGF = value }
    override var trackerFactoryATI: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>?
        get() = playerInstance.trackerFactoryATI
        set(value) { playerInstance.trackerFactoryATI = value }
    override var trackerFactoryPiano: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>?
        get() = playerInstance.trackerFactoryPiano
        set(value) { playerInstance.trackerFactoryPiano = value }

    /**
     * Starts hidden; internal visibility keeps writes inside this module.
     */
    internal val sheetState = MutableStateFlow(ArdPlayerLayoutState.HIDDEN)

    override fun destroy() = playerInstance.destroy()

    override var audioContextMenu: ContextMenu?
        get() = playerInstance.audioContextMenu
        set(value) { playerInstance.audioContextMenu = value }

    override fun hideControls() = playerInstance.hideControls()

    /**
     * This class releases nothing itself when cleared, so every concrete subclass must define its
     * own teardown.
     */
    abstract override fun onCleared()

    /**
     * The playback, seek, config and visibility commands below are one-line forwards with no
     * checks or state of their own.
     */
    override fun pause() = playerInstance.pause()
    override fun play() = playerInstance.play()
    override fun requestViewFocus() = playerInstance.requestViewFocus()
    override fun resume() = playerInstance.resume()

    override fun seekTo(second: Double) = playerInstance.seekTo(second)
    override fun seekToAndPlay(second: Double) = playerInstance.seekToAndPlay(second)
    override fun seekToLive() = playerInstance.seekToLive()

    override fun sendEvent(event: ExternalArdPlayerEvent) = playerInstance.sendEvent(event)

    /**
     * Passes config and collection together in one call, unlike the separate setPlayerConfig and
     * setMediaCollection.
     */
    override fun setConfig(playerConfig: PlayerConfig?, mediaCollection: MediaCollection?) = playerInstance.setConfig(playerConfig, mediaCollection)
    override fun setForceButtonHidden(buttonId: String, flag: Boolean) = playerInstance.setForceButtonHidden(buttonId, flag)
    override fun setForceControlsVisible(force: Boolean) = playerInstance.setForceControlsVisible(force)
    override fun setForceUIHidden(flag: Boolean) = playerInstance.setForceUIHidden(flag)
    override fun setFullscreen(fullscreen: Boolean) = playerInstance.setFullscreen(fullscreen)
    override fun setIsPip(pipActive: Boolean) = playerInstance.setIsPip(pipActive)
    override fun setMediaCollection(mediaCollection: MediaCollection?) = playerInstance.setMediaCollection(mediaCollection)
    override fun setPlaybackRate(rate: PlaybackRate) = playerInstance.setPlaybackRate(rate)
    override fun setPlayerConfig(playerConfig: PlayerConfig?) = playerInstance.setPlayerConfig(playerConfig)
    override fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval) = playerInstance.setSeekIntervals(forward, backward)
    override fun showControls() = playerInstance.showControls()
    override fun stop() = playerInstance.stop()
    override fun updateSettings(forMediaType: MediaType, data: SettingsStorage) = playerInstance.updateSettings(forMediaType, data)
}
