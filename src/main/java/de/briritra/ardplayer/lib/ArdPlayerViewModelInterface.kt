/*
 * Declares the player state that observers collect: media, config, playlist, playback progress,
 * content kind, error, casting and fullscreen, each a flow whose current value can also be read
 * directly.
 */
package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the observable state of the player.
 */
interface ArdPlayerViewModelInterface {
    /**
     * lightMode and playlist are MutableStateFlows, so any holder of this interface can write them
     * directly.
     */
    val lightMode: MutableStateFlow<Boolean>
    val mc: StateFlow<MediaCollection?>
    val pc: StateFlow<PlayerConfig?>
    val playlist: MutableStateFlow<Playlist?>
    val isInitialised: StateFlow<Boolean>
    val isConfigured: StateFlow<Boolean>

    val isPlaying: StateFlow<Boolean>
    val currentTime: StateFlow<Double>
    val duration: StateFlow<Double>
    val isAtEnd: StateFlow<Boolean>
    val isBuffering: StateFlow<Boolean>

    val isLive: StateFlow<Boolean>
    val isAudio: StateFlow<Boolean>

    val isShowingError: StateFlow<Boolean>

    val isCasting: StateFlow<Boolean>
    val isRemotePlayback: StateFlow<Boolean>

    val isFullscreen: StateFlow<Boolean>
}
