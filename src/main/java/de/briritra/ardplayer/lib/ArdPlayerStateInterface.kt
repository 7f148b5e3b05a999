package de.briritra.ardplayer.lib

import de.briritra.ardplayer.lib.model.MediaCollection
import de.briritra.ardplayer.lib.model.PlayerConfig
import de.briritra.ardplayer.lib.model.Playlist

/**
 * The player's state. Only lightMode and playlist can be written. mc is null when no collection is
 * loaded, pc when no config is loaded.
 */
interface ArdPlayerStateInterface {
    /**
     * Player is currently initialised
     */
    val isInitialised: Boolean
    /**
     * Player is being used in fullscreen (landscape) mode
     */
    val isFullscreen: Boolean
    /**
     * Player is currently playing media
     */
    val isPlaying: Boolean
    /**
     * Player is currently buffering content before playing
     */
    val isBuffering: Boolean
    /**
     * Player has reached the end of its media collection
     */
    val isAtEnd: Boolean
    /**
     * The current media item is a live event
     */
    val isLive: Boolean
    /**
     * Player is currently configured and may be initialised
     */
    val isConfigured: Boolean
    /**
     * Playing audio-only content
     */
    val isAudio: Boolean
    /**
     * User has chosen light-mode
     */
    var lightMode: Boolean
    /**
     * Player is connected to a Chromecast / Android-TV device
     */
    val isCasting: Boolean
    /**
     * Media is played using a remote Chromecast / Android-TV device
     */
    val isRemotePlayback: Boolean
    /**
     * Current temporal position in the media item / collection
     */
    val currentTime: Double
    /**
     * Overall duration of the media item / collection
     */
    val duration: Double
    /**
     * Currently played mediacollection
     */
    val mc: MediaCollection?
    /**
     * [PlayerConfig] currently loaded to player
     */
    val pc: PlayerConfig?
    /**
     * Playlist of active mediacollections
     *
     * Setup available collections and starting entry
     *
     * Return null, if uninitialised
     */
    var playlist: Playlist?
}
