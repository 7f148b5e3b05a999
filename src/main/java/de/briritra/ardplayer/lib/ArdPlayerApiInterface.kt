/*
 * The command surface of the player: playback, seeking, control and UI visibility, configuration
 * and per-media-type settings, plus access to its media session. ArdPlayerAbstractViewModel
 * implements it by forwarding each member to ExoArdPlayer.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.ContextMenu
import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.MediaType
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.SettingsStorage

interface ArdPlayerApiInterface {
    var audioContextMenu: ContextMenu?

    fun destroy()

    fun hideControls()
    fun showControls()

    fun pause()
    fun play()
    fun resume()
    fun stop()

    /**
     * Positions are given in seconds as Double, so fractional seconds can be requested.
     */
    fun seekTo(second: Double)
    fun seekToAndPlay(second: Double)
    fun seekToLive()

    fun sendEvent(event: ExternalArdPlayerEvent)

    fun setConfig(playerConfig: PlayerConfig?, mediaCollection: MediaCollection?)
    fun setForceButtonHidden(buttonId: String, flag: Boolean)
    fun setForceControlsVisible(force: Boolean)
    fun setForceUIHidden(flag: Boolean)
    fun setFullscreen(fullscreen: Boolean)
    fun setIsPip(pipActive: Boolean)
    fun setMediaCollection(mediaCollection: MediaCollection?)
    fun setPlaybackRate(rate: PlaybackRate)
    fun setPlayerConfig(playerConfig: PlayerConfig?)
    fun setSeekIntervals(forward: SeekInterval, backward: SeekInterval)
    fun updateSettings(forMediaType: MediaType, data: SettingsStorage)
    fun requestViewFocus()

    val mediaSession: ArdPlayerMediaSession
}
